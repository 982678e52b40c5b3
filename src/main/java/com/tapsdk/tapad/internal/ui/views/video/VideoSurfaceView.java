/*
 * A SurfaceView sized to the video's aspect ratio. adjustSize stores the video size and asks for a
 * new layout. onMeasure then shrinks one side of the space the parent allows, so the whole video
 * fits inside it.
 */
package com.tapsdk.tapad.internal.ui.views.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A video surface that fits the video's ratio inside its given size.
 */
public class VideoSurfaceView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void adjustSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the parent's size for AT_MOST and EXACTLY, and the video size only
        // when the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the ratios by cross-multiplying so the math stays in ints. For example, a
            // 1920x1080 video in 1080x1920 space is wider, so the height becomes 1080*1080/1920 =
            // 607; in the other case the width is cut instead.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
