/*
 * Draws a thumbnail of a frame layout: each placeholder of the assigned PPPFrame becomes a
 * white-outlined rectangle, placed from its percentage coordinates, inside a border drawn around
 * the whole view. When the view is marked as the current frame, each placeholder also gets a
 * tinted fill. A lock icon is drawn in the top-right corner when the frame is locked and the
 * application cache's "PRO.EDITING" flag is false. setFrame must be called before the view first
 * draws, because onDraw reads the frame's placeholders and lock state without a null check.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.manager.ApplicationCache;

public class FrameModelView extends ImageView {
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint maskPaint;

    private PPPFrame frame;
    /**
     * Read from a dimension resource; it serves both as the line width and as the inset that keeps
     * strokes on the view's edges from being clipped.
     */
    private final int strokeWidth;
    /**
     * Set by the constructor and by setCurrentFrame, reported by isSelected, and it decides in
     * onDraw whether placeholders get a fill.
     */
    private boolean selected;

    public FrameModelView(Context context, boolean currentFrame) {
        super(context);
        selected = currentFrame;
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.default_stroke_width);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.WHITE);

        // The copy constructor carries over the stroke paint's anti-aliasing, width and white
        // colour; only the style changes here, and the colour is replaced on every selected draw.
        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);

        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
    }

    public PPPFrame getFrame() {
        return frame;
    }

    public void setFrame(PPPFrame value) {
        this.frame = value;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The drawable area shrinks by one stroke width and every coordinate is shifted by half of
        // it, so a stroke centred on an edge stays inside the view. For a 100 px wide view with a
        // 4 px stroke, width is 96 and the outer border runs from 2 to 98.
        int width = getMeasuredWidth() - strokeWidth;
        int height = getMeasuredHeight() - strokeWidth;
        int halfStrokeWidth = strokeWidth / 2;

        for (PPPPlaceholder placeholder : frame.getPlaceholders()) {

            // Placeholder x, y, width and height are percentages of the drawable area. With x = 25
            // and width = 50 on a width of 96 and an offset of 2, left = 26 and right = 74.
            double left = placeholder.getX() * width / 100f + halfStrokeWidth;
            double right = (placeholder.getX() + placeholder.getWidth()) * width / 100f + halfStrokeWidth;
            double top = placeholder.getY() * height / 100f + halfStrokeWidth;
            double bottom = (placeholder.getY() + placeholder.getHeight()) * height / 100f + halfStrokeWidth;

            if (selected) {
                // The fill is drawn before the outline so that the white stroke stays on top of
                // the tint.
                fillPaint.setColor(getResources().getColor(R.color.frame_selected_fill));
                canvas.drawRect((int) left, (int) top, (int) right, (int) bottom, fillPaint);
            }
            canvas.drawRect((int) left, (int) top, (int) right, (int) bottom, strokePaint);
        }
        // Outer border of the whole frame, using the same inset rectangle that the placeholder
        // coordinates were scaled into.
        canvas.drawRect(halfStrokeWidth, halfStrokeWidth, width + halfStrokeWidth, height + halfStrokeWidth, strokePaint);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_proframe);
        int iconWidth = icon.getWidth();

        // If is a PRO Frame and is not in ProFrame Editing
        boolean isEditingProFrame = ApplicationCache.getInstance().getBoolean("PRO.EDITING");

        if (frame.isLocked() && !isEditingProFrame) {
            // The icon is aligned to the full measured width rather than the inset width, so it
            // sits flush with the right edge at the top.
            canvas.drawBitmap(icon, getMeasuredWidth() - iconWidth, 0, new Paint());
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setCurrentFrame(boolean currentFrame) {
        this.selected = currentFrame;
    }
}
