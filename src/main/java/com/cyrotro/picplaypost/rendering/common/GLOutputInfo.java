package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * What the encoder writes: the output file and size, its H.264 settings, and the watermark drawn
 * over every frame at its position in output pixels.
 */
public class GLOutputInfo {
    /** Frames per second, the rate the compat path captures at too. */
    private static final int FRAME_RATE = 25;
    /** One key frame per second. */
    private static final int I_FRAME_INTERVAL = 1;
    /** Bits per pixel per frame; 1080x1080 at 25 fps gives about 5.8 Mbit/s. */
    private static final float BITS_PER_PIXEL = 0.2f;

    private int width;
    private int height;
    private String outputPath;
    private PointF watermarkPosition;
    private Bitmap watermarkBitmap;
    private int watermarkWidth;
    private int watermarkHeight;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public int getBitRate() {
        return (int) (width * height * FRAME_RATE * BITS_PER_PIXEL);
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }

    public int getIFrameInterval() {
        return I_FRAME_INTERVAL;
    }

    public PointF getWatermarkPosition() {
        return watermarkPosition;
    }

    public void setWatermarkPosition(PointF watermarkPosition) {
        this.watermarkPosition = watermarkPosition;
    }

    public Bitmap getWatermarkBitmap() {
        return watermarkBitmap;
    }

    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    public int getWatermarkWidth() {
        return watermarkWidth;
    }

    public void setWatermarkWidth(int watermarkWidth) {
        this.watermarkWidth = watermarkWidth;
    }

    public int getWatermarkHeight() {
        return watermarkHeight;
    }

    public void setWatermarkHeight(int watermarkHeight) {
        this.watermarkHeight = watermarkHeight;
    }
}
