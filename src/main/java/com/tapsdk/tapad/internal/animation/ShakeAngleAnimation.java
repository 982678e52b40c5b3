/*
 * Counts a tilt of the x or y axis as a shake; z is ignored.
 */
package com.tapsdk.tapad.internal.animation;

/**
 * A shake is a tilt of the x or y axis past the angle (35° unless set).
 */
public class ShakeAngleAnimation extends ShakeAnimation {
    private float angle = 35f;

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean matches(float[] values) {
        // At the default 35° a reading of at least about 5.63 m/s² is needed, since 9.81 × sin 35°
        // ≈ 5.63.
        return Math.abs(degrees(values[0])) >= angle || Math.abs(degrees(values[1])) >= angle;
    }
}
