/*
 * A FrameLayout whose height follows its width. resetExpectedSize stores a target size and asks
 * for a new layout, and onMeasure then forces the height to that ratio. Until both stored values
 * are positive, the normal FrameLayout measuring applies.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Keeps the width to height ratio of the size last given, at its measured width.
 */
public class PortraitSplashFixedAspectRatioFrameLayout extends FrameLayout {
    private int expectedWidth;
    private int expectedHeight;

    public PortraitSplashFixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetExpectedSize(int width, int height) {
        expectedWidth = width;
        expectedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expectedWidth > 0 && expectedHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Uses integer math. For example, a width of 1080 with an expected 720x1280 gives
            // 1080*1280/720 = 1920, and the parent's height limit is replaced by that exact value.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * expectedHeight / expectedWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
