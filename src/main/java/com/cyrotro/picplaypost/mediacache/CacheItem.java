package com.cyrotro.picplaypost.mediacache;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.utils.BitmapUtils;

/**
 * One imported media item as a cell shows it: the decoded bitmap (at most MAX_SIZE on its longer
 * side), a thumbnail for drag and drop, the size of the source it was decoded from, and the
 * rotation and flips the user gave it.
 */
public class CacheItem {
    public static final int MAX_SIZE = 1080;
    public static final int THUMBNAIL_SIZE = 160;

    private int id;
    private final String path;
    private Bitmap bitmap;
    private Bitmap thumbnail;
    private final int sourceWidth;
    private final int sourceHeight;
    private final int orientation;
    private float rotation;
    private boolean flippedHorizontally;
    private boolean flippedVertically;
    private boolean editable = true;
    private boolean selected = true;
    private ImportVideoInfo videoInfo;
    private boolean animated;

    /**
     * source is the bitmap as decoded from path; it is scaled down to MAX_SIZE if larger.
     * orientation is the exif rotation already applied to it.
     */
    public CacheItem(int id, String path, Bitmap source, int orientation) {
        this.id = id;
        this.path = path;
        this.orientation = orientation;
        this.sourceWidth = source.getWidth();
        this.sourceHeight = source.getHeight();
        this.bitmap = Math.max(sourceWidth, sourceHeight) > MAX_SIZE ? BitmapUtils.scaleBitmap(source, MAX_SIZE) : source;
        this.thumbnail = BitmapUtils.scaleBitmap(this.bitmap, THUMBNAIL_SIZE);
    }

    /**
     * A video or a GIF made into a video: path is the trimmed file, source the frame the cell
     * shows while it doesn't play. A GIF is animated: it loops in its cell.
     */
    public CacheItem(int id, String path, Bitmap source, ImportVideoInfo videoInfo, boolean animated) {
        this(id, path, source, 0);
        this.videoInfo = videoInfo;
        this.animated = animated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /** The bounds of the thumbnail, the rectangle drawn while it is dragged. */
    public Rect getBitmapBounds() {
        return new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    /** The bitmap's size over the source's: 1 unless the source was scaled down. */
    public float getSourceScale() {
        return (float) bitmap.getWidth() / sourceWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation % 360;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    /** Flips the bitmap about its vertical axis (horizontal) or its horizontal axis. */
    public void setFlipped(boolean horizontal) {
        if (horizontal) {
            flipHorizontal();
        } else {
            flipVertical();
        }
    }

    public void flipHorizontal() {
        flippedHorizontally = !flippedHorizontally;
        flip(-1, 1);
    }

    public void flipVertical() {
        flippedVertically = !flippedVertically;
        flip(1, -1);
    }

    private void flip(float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.preScale(sx, sy);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isLoaded() {
        return bitmap != null;
    }

    public boolean isVideo() {
        return videoInfo != null;
    }

    /** The imported video's size, duration and trim range; null for a photo. */
    public ImportVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public boolean isAnimated() {
        return animated;
    }

    /** True for media the user put in a cell. */
    public boolean isSelected() {
        return selected;
    }
}
