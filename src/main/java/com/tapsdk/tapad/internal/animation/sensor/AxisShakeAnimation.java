/*
 * Shared test for per-axis shakes: configure chooses which of x, y and z count and gives each its
 * threshold, and subclasses turn a raw reading into the quantity that is compared.
 */
package com.tapsdk.tapad.internal.animation.sensor;

import com.tapsdk.tapad.internal.animation.ShakeAnimation;

/**
 * A shake is a reading past the threshold on any enabled axis, as measure gives it.
 */
abstract class AxisShakeAnimation extends ShakeAnimation {
    /**
     * All axes start disabled, so before configure matches is always false and a controller
     * holding this animation never fires.
     */
    private final boolean[] enabled = new boolean[3];
    private final float[] thresholds = new float[3];

    public void configure(boolean xEnable, boolean yEnable, boolean zEnable, float x, float y, float z) {
        enabled[0] = xEnable;
        enabled[1] = yEnable;
        enabled[2] = zEnable;
        thresholds[0] = x;
        thresholds[1] = y;
        thresholds[2] = z;
    }

    abstract float measure(float value);

    @Override
    public boolean matches(float[] values) {
        for (int i = 0; i < 3; i++) {
            if (enabled[i] && measure(values[i]) >= thresholds[i]) {
                return true;
            }
        }
        return false;
    }
}
