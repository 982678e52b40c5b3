/*
 * An image that rocks about its own centre as a prompt to shake; startShake sets it going.
 */
package com.tapsdk.tapad.internal.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The shake prompt: an image that rocks to and fro.
 */
public class ShakeView extends ImageView {

    public ShakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startShake() {
        RotateAnimation rotate = new RotateAnimation(-20f, 20f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // CycleInterpolator(1) turns each 1000 ms repeat into one smooth swing out and back,
        // starting and ending at the same angle, so the endless repeat never jumps.
        rotate.setInterpolator(new CycleInterpolator(1));
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        startAnimation(rotate);
    }
}
