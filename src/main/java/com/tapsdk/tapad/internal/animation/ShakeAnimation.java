/*
 * Base of the shake tests that ShakeController runs on each accelerometer reading; subclasses say
 * whether the values match and which type to report.
 */
package com.tapsdk.tapad.internal.animation;

/**
 * Decides from one accelerometer reading (m/s², x y z) whether the phone is being shaken.
 */
public abstract class ShakeAnimation {
    static final float GRAVITY = 9.81f;

    /** The shake source reported with the click. */
    public abstract int getType();

    public abstract boolean matches(float[] values);

    /** The axis' tilt from level, in degrees, from its share of gravity. */
    protected static float degrees(float value) {
        // The ratio is clamped to [-1, 1] so asin stays defined: 4.905 gives 30°, and 12 clamps to
        // 90°.
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, value / GRAVITY))));
    }
}
