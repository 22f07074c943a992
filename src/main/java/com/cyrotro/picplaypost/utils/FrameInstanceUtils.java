package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyrotro.picplaypost.bo.PPPAnchor;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.mediacache.CacheItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of a frame instance's cells: hit tests, the edges that move together when an anchor is
 * dragged, and the anchor handle's bitmap. Sides are 0 left, 1 top, 2 right, 3 bottom.
 */
public class FrameInstanceUtils {
    /** The smallest cell side, in frame pixels, besides the border thickness. */
    private static final int MIN_CELL_SIZE = 60;
    /** Edges closer than this, in frame pixels, are taken as the same line. */
    private static final float EDGE_TOLERANCE = 2f;

    private static Bitmap anchorBitmap;

    /** The index of the first placeholder whose bounds hold every point, or -1. */
    public static int findPlaceholderIndex(List<PPPPlaceholderInstance> placeholders, ArrayList<PointF> points) {
        for (int i = 0; i < placeholders.size(); i++) {
            RectF bounds = placeholders.get(i).getBounds();
            if (bounds != null && containsAll(bounds, points)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first anchor whose outer rectangle holds every point, or -1. */
    public static int findAnchorIndex(ArrayList<PPPAnchor> anchors, ArrayList<PointF> points) {
        for (int i = 0; i < anchors.size(); i++) {
            RectF outer = anchors.get(i).getOuterRect();
            if (outer != null && containsAll(outer, points)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsAll(RectF rect, List<PointF> points) {
        for (PointF point : points) {
            if (point == null || !rect.contains(point.x, point.y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Placeholders other than p whose edge on the same side lies on p's edge line: they move with
     * it.
     */
    public static List<PPPPlaceholderInstance> findLinkedPlaceholders(List<PPPPlaceholderInstance> placeholders, PPPPlaceholderInstance p, int side) {
        List<PPPPlaceholderInstance> linked = new ArrayList<PPPPlaceholderInstance>();
        float edge = getEdge(p.getOriginalRect(), side);
        for (PPPPlaceholderInstance other : placeholders) {
            if (other != p && Math.abs(getEdge(other.getOriginalRect(), side) - edge) < EDGE_TOLERANCE) {
                linked.add(other);
            }
        }
        return linked;
    }

    /**
     * Placeholders whose opposite edge lies on p's edge line of the given side: the neighbours
     * across that line, which shrink when p grows.
     */
    public static List<PPPPlaceholderInstance> findReverseLinkedPlaceholders(List<PPPPlaceholderInstance> placeholders, PPPPlaceholderInstance p, int side) {
        List<PPPPlaceholderInstance> linked = new ArrayList<PPPPlaceholderInstance>();
        float edge = getEdge(p.getOriginalRect(), side);
        int opposite = (side + 2) % 4;
        for (PPPPlaceholderInstance other : placeholders) {
            if (other != p && Math.abs(getEdge(other.getOriginalRect(), opposite) - edge) < EDGE_TOLERANCE) {
                linked.add(other);
            }
        }
        return linked;
    }

    /**
     * Whether moving the edge by the delta (previous minus current position, as a scroll gives it)
     * leaves the placeholder at least the minimum size. forward moves the edge on side, otherwise
     * the opposite one.
     */
    public static boolean canMoveEdge(PPPPlaceholderInstance p, PointF delta, int side, boolean forward, int thickness) {
        RectF moved = new RectF(p.getOriginalRect());
        moveEdge(moved, delta, forward ? side : (side + 2) % 4);
        float min = MIN_CELL_SIZE + thickness * 2;
        return moved.width() >= min && moved.height() >= min;
    }

    public static void moveEdge(PPPPlaceholderInstance p, PointF delta, int side, boolean forward) {
        moveEdge(p.getOriginalRect(), delta, forward ? side : (side + 2) % 4);
    }

    private static void moveEdge(RectF rect, PointF delta, int side) {
        switch (side) {
            case 0: rect.left -= delta.x; break;
            case 1: rect.top -= delta.y; break;
            case 2: rect.right -= delta.x; break;
            case 3: rect.bottom -= delta.y; break;
        }
    }

    private static float getEdge(RectF rect, int side) {
        switch (side) {
            case 0: return rect.left;
            case 1: return rect.top;
            case 2: return rect.right;
            default: return rect.bottom;
        }
    }

    /** Puts the media in the placeholders in order, as far as both go. */
    public static void fillPlaceholders(List<CacheItem> media, List<PPPPlaceholderInstance> placeholders) {
        for (int i = 0; i < media.size() && i < placeholders.size(); i++) {
            placeholders.get(i).getFrameInstance().keepMedia(media.get(i));
            placeholders.get(i).getMedia().setMediaItem(media.get(i));
        }
    }

    /** The anchor handle: a white disc with a dark ring, made once. */
    public static Bitmap getAnchorBitmap(Context context) {
        if (anchorBitmap == null) {
            int size = (int) (context.getResources().getDisplayMetrics().density * 20);
            size = Math.max(size, 8);
            anchorBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(anchorBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size / 8f);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 8f, paint);
        }
        return anchorBitmap;
    }

    public static Rect getAnchorBitmapBounds(Context context) {
        Bitmap bitmap = getAnchorBitmap(context);
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
