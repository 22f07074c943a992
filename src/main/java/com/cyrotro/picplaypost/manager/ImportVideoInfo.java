/*
 * Mutable holder for one video's properties and trim choices, filled through setters and read by
 * ImportManager to drive trimming. Its trim bounds give the clip's seek point and length, its trim
 * size gives the target frame size, and a non-zero rotation makes ImportManager swap trim width
 * and height.
 */
package com.cyrotro.picplaypost.manager;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Base object that contains details about video being imported.
 */
public class ImportVideoInfo {
    //Rotation degrees. If this is non-zero then swap width and height for app use cases.
    private int rotation;
    /**
     * Source size; the legacy import uses the ffmpeg trim instead of frame extraction when either
     * is under 640.
     */
    private int width;
    private int height;
    /**
     * Target frame size; ImportManager swaps the two when rotation is non-zero, and the ffmpeg
     * fallback scales to them.
     */
    private int trimWidth;
    private int trimHeight;
    private long durationMs;
    private int bitrate;
    /**
     * importVideo sets this to N/A for every info it reads.
     */
    private String bestCodec;

    private String mimeType;

    private Bitmap previewFrame;
    /**
     * Trim bounds in milliseconds; ImportManager seeks to the start and uses end minus start as
     * the clip length, e.g. 2000 and 12000 give 10000.
     */
    private long trimStartMs;
    private long trimEndMs;
    /**
     * Resolved to a file path through UriUtils before trimming or audio extraction.
     */
    private Uri videoUri;

    private float scale;
    private String testCodec;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getBestCodec() {
        return bestCodec;
    }

    public void setBestCodec(String bestCodec) {
        this.bestCodec = bestCodec;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public void setTrimStartMs(long trimStartMs) {
        this.trimStartMs = trimStartMs;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    public void setTrimEndMs(long trimEndMs) {
        this.trimEndMs = trimEndMs;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getTrimWidth() {
        return trimWidth;
    }

    public void setTrimWidth(int trimWidth) {
        this.trimWidth = trimWidth;
    }

    public int getTrimHeight() {
        return trimHeight;
    }

    public void setTrimHeight(int trimHeight) {
        this.trimHeight = trimHeight;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getTestCodec() {
        return testCodec;
    }

    public void setTestCodec(String testCodec) {
        this.testCodec = testCodec;
    }

    @Override
    public String toString() {
        // Includes bitrate and previewFrame, which have no getters here, and labels scale as
        // mScale.
        return "ImportVideoInfo{" +
                "rotation=" + rotation +
                ", width=" + width +
                ", height=" + height +
                ", trimWidth=" + trimWidth +
                ", trimHeight=" + trimHeight +
                ", durationMs=" + durationMs +
                ", bitrate=" + bitrate +
                ", bestCodec='" + bestCodec + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", previewFrame=" + previewFrame +
                ", trimStartMs=" + trimStartMs +
                ", trimEndMs=" + trimEndMs +
                ", videoUri=" + videoUri +
                ", mScale=" + scale +
                ", testCodec='" + testCodec + '\'' +
                '}';
    }
}
