/*
 * Ties one cached media item to a placeholder cell and works out how large, how rotated and where
 * its bitmap is drawn in that cell. Both are held through weak references, and most methods call
 * get() with no null check, so the caller must keep them alive. Setting the item, flipping or
 * rotating runs fitToScreen. That method takes the larger of the cell-to-bitmap width and height
 * ratios as minScale, so the image covers the cell, and may reset the scale and recenter. The
 * bounds getters multiply bitmap or source size by scale, rotating where asked, and the centered
 * variants place the result around center.
 */
package com.cyrotro.picplaypost.bo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.utils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaceholderMedia {

    public interface PlaceholderMediaListener {
        public void onScaleChanged(float scale);
    }

    /**
     * minScale is the cover scale from the last fitToScreen; scale is the zoom applied to bitmap
     * pixels, and 0 until the first fit.
     */
    private float minScale, scale;
    private WeakReference<PPPPlaceholderInstance> placeholder;
    private WeakReference<CacheItem> mediaItem;
    private PlaceholderMediaListener listener;

    private PointF center;
    /**
     * Last computed size, always anchored at the origin; returned as the fallback when no bitmap
     * is loaded.
     */
    private RectF bounds = new RectF();

    public PlaceholderMedia(PPPPlaceholderInstance p) {
        placeholder = new WeakReference<PPPPlaceholderInstance>(p);
    }

    public void setMediaItem(CacheItem mediaItem) {
        this.mediaItem = new WeakReference<CacheItem>(mediaItem);
        // The placeholder is marked moving exactly when the new item is editable.
        placeholder.get().setMoving(mediaItem.isEditable());
        fitToScreen(true);
    }

    public void setPlaceholder(PPPPlaceholderInstance placeholder) {
        this.placeholder = new WeakReference<PPPPlaceholderInstance>(placeholder);
    }

    public void setScale(float scale) {
        if(this.scale == scale)
            return;

        // Any change marks the placeholder for redraw, even when the bitmap is not loaded yet.
        placeholder.get().setNeedsRefresh(true);
        this.scale = scale;
        // The clamp only changes the local used for bounds below; the field keeps the value as
        // passed.
        if (scale < minScale)
            scale = minScale;
        
        // Without a loaded bitmap the size is left as is; the stored scale applies once getBounds
        // can read the bitmap.
        if(!mediaItem.get().isLoaded())
            return;

        bounds.right = mediaItem.get().getBitmap().getWidth() * scale;
        bounds.bottom = mediaItem.get().getBitmap().getHeight() * scale;
    }

    public void setFlipped(boolean horizontal){
        mediaItem.get().setFlipped(horizontal);
        fitToScreen(true);
    }

    public void flipHorizontal(){
        mediaItem.get().flipHorizontal();
    }
    
    public void flipVertical(){
        mediaItem.get().flipVertical();
    }

    public void fitToScreen(boolean expand) {
        if(!hasBitmap()) //Nothing to do, so leave.
            return;

        float scale = 0f;
        int bWidth = mediaItem.get().getBitmap().getWidth();
        int bHeight = mediaItem.get().getBitmap().getHeight();

        // Once scaled, a rotated item is fitted by the bounding box of the turned bitmap; for
        // example a 400x200 bitmap at 90 degrees fits as 200x400. On the first fit, when scale is
        // 0, the unrotated size is used.
        if(mediaItem.get().getRotation() != 0 && this.scale != 0){
            bWidth = (int)getRotatedBounds().width();
            bHeight = (int)getRotatedBounds().height();
        }

        // Taking the larger ratio covers the cell and lets the other side overflow: a 600x400 cell
        // and a 300x100 bitmap give ratios 2 and 4, so scale 4 draws it 1200x400.
        scale = Math.max(placeholder.get().getBounds().width()/bWidth, placeholder.get().getBounds().height()/bHeight);
        setMinScale(scale);

        // A forced expand always refits; otherwise the current zoom and center are kept unless
        // they no longer cover the cell.
        if (expand || this.scale < this.minScale) {
            setScale(minScale);

            center = new PointF(placeholder.get().getBounds().centerX(), placeholder.get().getBounds().centerY());
        }
    }

    public void setRotation(float rotation) {
        mediaItem.get().setRotation(rotation);
        fitToScreen(false);
    }

    /** Turns the media by the given degrees from where it is. */
    public void rotate(float degrees) {
        // Rotation accumulates with no wrap, so four right turns from 0 give 360.
        setRotation(getRotation() + degrees);
    }

    public void rotateRight(){
        rotate(90);
    }

    public void rotateLeft(){
        rotate(-90);
    }

    private void setMinScale(float m) {
        // The listener hears only real changes, and only when one is set.
        if (minScale != m) {
            minScale = m;
            if (listener != null)
                listener.onScaleChanged(minScale);
        }
    }

    public RectF getScaledBounds() {
        RectF rBounds;
        //If bitmap is loaded, lets calculate bounds
        if(hasBitmap()) {
            // Rotates the scaled rectangle's four corners about its center and keeps their
            // bounding box, moved to the origin. A 200x100 box at 45 degrees gives about 212x212.
            rBounds = new RectF(0, 0, 0, 0);
            rBounds.right = mediaItem.get().getBitmap().getWidth() * scale;
            rBounds.bottom = mediaItem.get().getBitmap().getHeight() * scale;

            float degs = getRotation();
            float pts[] = {
                    rBounds.left, rBounds.top,
                    rBounds.right, rBounds.top,
                    rBounds.left, rBounds.bottom,
                    rBounds.right, rBounds.bottom
            };

            Matrix m = new Matrix();
            m.setRotate(degs, rBounds.centerX(), rBounds.centerY());
            m.mapPoints(pts);

            bounds.right = mediaItem.get().getBitmap().getWidth() * scale;
            bounds.bottom = mediaItem.get().getBitmap().getHeight() * scale;
            List<Float> xCo = new ArrayList<Float>();
            xCo.add(pts[0]);
            xCo.add(pts[2]);
            xCo.add(pts[4]);
            xCo.add(pts[6]);
            List<Float> yCo = new ArrayList<Float>();
            yCo.add(pts[1]);
            yCo.add(pts[3]);
            yCo.add(pts[5]);
            yCo.add(pts[7]);

            rBounds.left = BitmapUtils.min(xCo);
            rBounds.top = BitmapUtils.min(yCo);
            rBounds.right = BitmapUtils.max(xCo);
            rBounds.bottom = BitmapUtils.max(yCo);
            rBounds.right = rBounds.right - rBounds.left;
            rBounds.left = 0;
            rBounds.bottom = rBounds.bottom - rBounds.top;
            rBounds.top = 0;
            // Caches the rotated size so later calls without a loaded bitmap return it.
            bounds = rBounds;
        }else//Otherwise keep the previous
            rBounds = bounds;

        return rBounds;
    }

    public RectF getRotatedBounds() {
        // Same corner rotation as getScaledBounds but at bitmap pixel size, with no scale; it
        // leaves the cached bounds alone and returns an empty rectangle when no bitmap is loaded.
        RectF rBounds = new RectF(0, 0, 0, 0);

        if(hasBitmap()) {
            rBounds.right = mediaItem.get().getBitmap().getWidth();
            rBounds.bottom = mediaItem.get().getBitmap().getHeight();

            float degs = getRotation();
            float pts[] = {
                    rBounds.left, rBounds.top,
                    rBounds.right, rBounds.top,
                    rBounds.left, rBounds.bottom,
                    rBounds.right, rBounds.bottom
            };

            Matrix m = new Matrix();
            m.setRotate(degs, rBounds.centerX(), rBounds.centerY());

            m.mapPoints(pts);

            List<Float> xCo = new ArrayList<Float>();
            xCo.add(pts[0]);
            xCo.add(pts[2]);
            xCo.add(pts[4]);
            xCo.add(pts[6]);
            List<Float> yCo = new ArrayList<Float>();
            yCo.add(pts[1]);
            yCo.add(pts[3]);
            yCo.add(pts[5]);
            yCo.add(pts[7]);

            rBounds.left = BitmapUtils.min(xCo);
            rBounds.top = BitmapUtils.min(yCo);
            rBounds.right = BitmapUtils.max(xCo);
            rBounds.bottom = BitmapUtils.max(yCo);
            rBounds.right = rBounds.right - rBounds.left;
            rBounds.left = 0;
            rBounds.bottom = rBounds.bottom - rBounds.top;
            rBounds.top = 0;
        }
        
        return rBounds;
    }

    public RectF getBounds() {
        RectF rBounds;
        // Unrotated scaled size; it does not update the cached bounds.
        if(hasBitmap()) {
            rBounds = new RectF(0, 0, 0, 0);
            rBounds.right = mediaItem.get().getBitmap().getWidth() * scale;
            rBounds.bottom = mediaItem.get().getBitmap().getHeight() * scale;
        }else
            rBounds = bounds;
           
        return rBounds;
    }
    
    public RectF getSourceBounds() {
        RectF rBounds;
        rBounds = new RectF(0, 0, 0, 0);
        // Uses the item's source dimensions times its source scale instead of the bitmap size, and
        // does not check hasBitmap first.
        rBounds.right = mediaItem.get().getSourceWidth() * scale * mediaItem.get().getSourceScale();
        rBounds.bottom = mediaItem.get().getSourceHeight() * scale * mediaItem.get().getSourceScale();
        
        return rBounds;
    }

    public Rect getBitmapRect() {
        return new Rect(0,0, mediaItem.get().getBitmap().getWidth(), mediaItem.get().getBitmap().getHeight());
    }

    public Rect getSourceRect() {
        return new Rect(0,0, mediaItem.get().getSourceWidth(), mediaItem.get().getSourceHeight());
    }

    public RectF getCenteredBounds() {
        RectF rBounds = new RectF();
        RectF tBounds = getBounds();
        // tBounds starts at the origin, so its center is half its size: center (150,100) with
        // 200x100 bounds spans 50..250 by 50..150. center must already be set, because this reads
        // the field directly rather than through getCenter.
        rBounds.left = center.x - tBounds.centerX();
        rBounds.right = center.x + tBounds.centerX();
        rBounds.top = center.y - tBounds.centerY();
        rBounds.bottom = center.y + tBounds.centerY();

        return rBounds;
    }
    
    public RectF getCenteredSourceBounds() {
        RectF rBounds = new RectF();
        RectF tBounds = getSourceBounds();
        rBounds.left = center.x - tBounds.centerX();
        rBounds.right = center.x + tBounds.centerX();
        rBounds.top = center.y - tBounds.centerY();
        rBounds.bottom = center.y + tBounds.centerY();

        return rBounds;
    }

    public PointF getCenter() {
        // The center starts at the cell's center the first time it is read.
        if(center == null) {
            resetCenter();
        }
        return center;
    }

    public void resetCenter() {
        this.center = new PointF(placeholder.get().getBounds().centerX(), placeholder.get().getBounds().centerY());
    }

    public void setCenter(PointF p) {
        this.center = p;
    }

    public PointF peekCenter() {
        // May return null, since unlike getCenter it never initializes the center.
        return this.center;
    }

    public CacheItem getCacheItem() {
        return mediaItem.get();
    }

    public int getOrientation() {
        return mediaItem.get().getOrientation();   
    }

    public Bitmap getBitmap() {
        return mediaItem.get().getBitmap();
    }

    public String getPath() {
        return getCacheItem().getPath();
    }

    public float getMinScale() {
        return minScale;
    }

    public float getScale() {
        return scale;
    }

    public boolean isFlippedHorizontally(){
        return mediaItem.get().isFlippedHorizontally();
    }

    public boolean isFlippedVertically(){
        return mediaItem.get().isFlippedVertically();
    }

    public float getRotation() {
        return mediaItem.get().getRotation();
    }

    public boolean isSelected() {
        return mediaItem.get().isSelected();
    }

    public boolean isEditable() {
        return mediaItem.get().isEditable();
    }

    public Bitmap getThumbnail(){ return mediaItem.get().getThumbnail(); }

    public Rect getBitmapBounds(){ return mediaItem.get().getBitmapBounds(); }

    /**
     * Null-checks the weak reference itself, not the item it points to.
     */
    public boolean hasBitmap(){ return mediaItem != null && mediaItem.get().isLoaded() && mediaItem.get().getBitmap()!=null; }

    public boolean hasThumbnail(){ return mediaItem != null && mediaItem.get().getThumbnail()!=null; }

    // ----- the cell's clip, as the collage video reads it

    /**
     * How the cell's clip plays in the collage video: its sound volume in percent, whether it is
     * drawn, and its caption.
     */
    public static class Settings {
        /**
         * No code here changes these fields, so every Settings reads layer 100, visible true and a
         * null label.
         */
        private int layer = 100;
        private boolean visible = true;
        private String label;

        public int getLayer() {
            return layer;
        }

        public boolean isVisible() {
            return visible;
        }

        public String getLabel() {
            return label;
        }
    }

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }

    /** True when the cell holds a clip (a video, or a GIF made into one). */
    public boolean isVideo() {
        return mediaItem != null && mediaItem.get().isVideo();
    }

    public ImportVideoInfo getVideoInfo() {
        return mediaItem.get().getVideoInfo();
    }

    /** The length in milliseconds of the clip, which the import trimmed to its range. */
    public long getTimestamp() {
        // For example, a trim from 2000 to 7500 gives 5500.
        return getVideoInfo().getTrimEndMs() - getVideoInfo().getTrimStartMs();
    }

    /** True when the clip was made from a GIF. */
    public boolean isAnimated() {
        return mediaItem.get().isAnimated();
    }

    /** Clips played one after another go in the order of their items' ids. */
    public int getOrder() {
        return mediaItem.get().getId();
    }
}
