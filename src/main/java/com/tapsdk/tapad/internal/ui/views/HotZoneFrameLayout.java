/*
 * A FrameLayout made clickable in its constructor, so it takes taps anywhere inside it and passes
 * them to its click listener, even where no child handles them.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The clickable zone over an ad.
 */
public class HotZoneFrameLayout extends FrameLayout {

    public HotZoneFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
