package com.cyrotro.picplaypost.RenderScript;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Converts ARGB bitmaps to YUV420 packed semi-planar (NV12: the luma plane, then interleaved U and
 * V at half resolution) in plain Java, with BT.601 limited-range coefficients. It is the
 * encoder-side counterpart of YUV420PackedSemiPlanar64x32Tile2m8kaToNV12.
 */
public final class ArgbToYuv420PackedSemiPlanar {
    final int width;
    final int height;
    int[] pixels;

    /**
     * The activity is not needed by the Java conversion; width and height are the frame size the
     * encoder was set up with.
     */
    public ArgbToYuv420PackedSemiPlanar(Activity activity, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Fills yuv from bitmap and returns it wrapped. The row stride is the bitmap width (callers
     * pass bitmaps whose width is rounded up to 16), and at most the frame height of rows is
     * converted. yuv must hold stride * rows * 3 / 2 bytes. Each chroma sample is the average of
     * its 2x2 block.
     */
    public ByteBuffer convert(byte[] yuv, Bitmap bitmap) {
        int stride = bitmap.getWidth();
        int rows = Math.min(bitmap.getHeight(), this.height);
        int count = stride * rows;
        if (this.pixels == null || this.pixels.length < count) {
            this.pixels = new int[count];
        }
        int[] argb = this.pixels;
        bitmap.getPixels(argb, 0, stride, 0, 0, stride, rows);
        int uvIndex = count;
        for (int y = 0; y < rows; y++) {
            int row = y * stride;
            for (int x = 0; x < stride; x++) {
                int c = argb[row + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[row + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
            if ((y & 1) == 0) {
                // The row below, or this one again for an odd last row.
                int next = (y + 1 < rows) ? row + stride : row;
                for (int x = 0; x < stride; x += 2) {
                    int x1 = (x + 1 < stride) ? x + 1 : x;
                    int c0 = argb[row + x];
                    int c1 = argb[row + x1];
                    int c2 = argb[next + x];
                    int c3 = argb[next + x1];
                    int r = (((c0 >> 16) & 0xff) + ((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff) + ((c3 >> 16) & 0xff)) >> 2;
                    int g = (((c0 >> 8) & 0xff) + ((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff) + ((c3 >> 8) & 0xff)) >> 2;
                    int b = ((c0 & 0xff) + (c1 & 0xff) + (c2 & 0xff) + (c3 & 0xff)) >> 2;
                    yuv[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return ByteBuffer.wrap(yuv, 0, uvIndex);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public void release() {
        this.pixels = null;
    }
}
