/*
 * Draws a drawable inside a line of text, centred between the line's top and bottom before offsetY
 * is applied, and widens the span so that text after it starts later.
 */
package com.tapsdk.tapad.internal.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An icon in a line of text, moved down by offsetY and followed by marginRight pixels.
 */
public class ImageSpanIcon extends ImageSpan {
    private final int offsetY;
    private final int marginRight;

    public ImageSpanIcon(Drawable drawable, int offsetY, int marginRight) {
        super(drawable);
        this.offsetY = offsetY;
        this.marginRight = marginRight;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The extra width is only reported, not drawn, so it shows as blank space after the icon.
        return super.getSize(paint, text, start, end, fm) + marginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // save and restore undo the translate, so whatever draws after this span is not shifted.
        canvas.save();
        // Centring example: top 0, bottom 40 and a 20-pixel-high drawable give 10, plus offsetY.
        canvas.translate(x, (top + bottom - drawable.getBounds().height()) / 2f + offsetY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
