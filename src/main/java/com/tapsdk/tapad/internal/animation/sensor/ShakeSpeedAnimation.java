/*
 * Per-axis acceleration test reported as type 3; readings include gravity, so a phone lying flat
 * already shows about 9.81 on z.
 */
package com.tapsdk.tapad.internal.animation.sensor;

/**
 * A shake is an acceleration (m/s²) past the threshold on any enabled axis.
 */
public class ShakeSpeedAnimation extends AxisShakeAnimation {

    @Override
    public int getType() {
        return 3;
    }

    @Override
    float measure(float value) {
        return Math.abs(value);
    }
}
