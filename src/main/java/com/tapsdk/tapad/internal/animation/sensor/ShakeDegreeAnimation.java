/*
 * Per-axis tilt test reported as type 4; the measure tops out at 90°, so a threshold above 90
 * never matches.
 */
package com.tapsdk.tapad.internal.animation.sensor;

/**
 * A shake is a tilt past the threshold, in degrees, on any enabled axis.
 */
public class ShakeDegreeAnimation extends AxisShakeAnimation {

    @Override
    public int getType() {
        return 4;
    }

    @Override
    float measure(float value) {
        return Math.abs(degrees(value));
    }
}
