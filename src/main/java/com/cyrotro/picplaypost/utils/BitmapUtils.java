package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.List;

/**
 * Bitmap helpers shared by the editor, the import and the thumbnail code.
 */
public class BitmapUtils {

    /**
     * A copy turned by the given degrees (clockwise), as an exif orientation asks.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy whose longer side is size pixels, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A copy with its corners cut round by the given radius; the corners are transparent.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    public static float min(List<Float> values) {
        float min = Float.MAX_VALUE;
        for (Float value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    public static float max(List<Float> values) {
        float max = -Float.MAX_VALUE;
        for (Float value : values) {
            max = Math.max(max, value);
        }
        return max;
    }
}
