/*
 * Image view that clips everything it draws to a rounded rectangle covering its full bounds, so
 * the image is cut off at the corners before the normal image drawing runs.
 */
package com.zalrelor.yardmagic.core.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {
    /**
     * Static, so every instance shares one corner radius, used for both the x and y radius of each
     * corner.
     */
    private static float radius = 18.0f;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clip the drawing area to a rounded rectangle
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping has to happen before super.onDraw or the image would be drawn with square
        // corners; the path is rebuilt on each draw so a new width or height is picked up.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
