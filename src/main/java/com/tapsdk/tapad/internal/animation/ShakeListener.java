/*
 * What a ShakeController tells its owner: a counted shake, or that shaking is not available.
 */
package com.tapsdk.tapad.internal.animation;

public interface ShakeListener {
    /** A shake counted; type is the animation's shake source. */
    void onShake(int type);

    /** Shaking cannot be used here (no Activity or no accelerometer). */
    void onShakeStop();
}
