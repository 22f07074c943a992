package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;

/**
 * The watermark as drawn over a collage: a bitmap of its text in its font and colour, placed in
 * the bottom right corner of the placeholder it belongs to, inset by its margins.
 */
public class WatermarkUtils {
    /** Text size of the personal watermark, in frame pixels, at scale 1. */
    private static final float TEXT_SIZE = 48f;

    /** The watermark's text rendered at TEXT_SIZE times scale; null for empty text. */
    public static Bitmap createWatermarkBitmap(Context context, float scale, PPPWatermark watermark) {
        String text = watermark.getText();
        if (text == null || text.length() == 0) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(UIUtils.loadTypeface(context, watermark.getFont(), false, false));
        paint.setTextSize(Math.max(1f, TEXT_SIZE * scale));
        paint.setColor(watermark.getColor());
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * The top left corner of the watermark bitmap: the bottom right corner of the placeholder,
     * inset by the margins, kept inside the frame bounds.
     */
    public static PointF getWatermarkPosInFrame(PPPWatermark watermark, Bitmap bitmap, RectF placeholderRect, Rect frameBounds, PPPFrameInstance frameInstance) {
        RectF rect = getWatermarkRect(watermark, bitmap, placeholderRect);
        float x = Math.max(frameBounds.left, Math.min(rect.left, frameBounds.right - bitmap.getWidth()));
        float y = Math.max(frameBounds.top, Math.min(rect.top, frameBounds.bottom - bitmap.getHeight()));
        return new PointF(x, y);
    }

    /** The bitmap's rectangle in the bottom right corner of the container, inset by the margins. */
    public static RectF getWatermarkRect(PPPWatermark watermark, Bitmap bitmap, RectF container) {
        int marginX = watermark != null ? watermark.getMarginX() : 0;
        int marginY = watermark != null ? watermark.getMarginY() : 0;
        float right = container.right - marginX;
        float bottom = container.bottom - marginY;
        return new RectF(right - bitmap.getWidth(), bottom - bitmap.getHeight(), right, bottom);
    }
}
