package com.tapsdk.tapad.internal.animation.sensor;

import com.tapsdk.tapad.internal.animation.ShakeAnimation;

/**
 * A shake is an acceleration past the threshold on any enabled axis.
 */
public class ShakeSpeedAnimation extends ShakeAnimation {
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

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean matches(float[] values) {
        for (int i = 0; i < 3; i++) {
            if (enabled[i] && Math.abs(values[i]) >= thresholds[i]) {
                return true;
            }
        }
        return false;
    }
}
