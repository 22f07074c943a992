/*
 * An ImageView that clips its drawing to a rounded rectangle running from (5,5) to its
 * bottom-right corner, with 90-pixel corner radii. In the layout editor it returns before drawing,
 * so the editor shows no image.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
        initialize();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        if (isInEditMode()) return;


    }

    @Override
    protected void onFinishInflate() {
        if (isInEditMode()) return;
        super.onFinishInflate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        Path clipPath = new Path();
        // A new Path is built on every draw, so the clip tracks size changes without any stored
        // state.
        clipPath.addRoundRect(new RectF(5, 5, this.getWidth(), this.getHeight()), 90.0f, 90.0f, Path.Direction.CW);
        // The clip has to be set before super.onDraw so that the image itself is cut to the
        // rounded shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
