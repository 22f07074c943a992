/*
 * Builds a PPPFrameInstance for a frame template at the pixel size of an aspect ratio. It converts
 * each template placeholder's percentage box into a pixel rectangle, attaches watermarks, lays the
 * cells out and fills them with the media held in a MediaCache, which is then emptied.
 * addPlaceholders does nothing until the size is set, so setSize must come before it.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.mediacache.MediaCache;

public class FrameInstanceFactory {
    protected static final String TAG = "FrameInstanceFactory";
    /** Margins, in frame pixels, of the watermark of a template that defines none. */
    private static final int WATERMARK_MARGIN = 20;

    public static PPPFrameInstance createInstance(Context context, PPPFrame frame, AspectRatio aspectRatio, MediaCache mediaCache) {
        Log.d(TAG, " Creating instance for frame id " + frame.getFrameType());
        PPPFrameInstance frameInstance = new PPPFrameInstance(FrameBackground.getInstance(context), frame);
        frameInstance.setAspectRatio(aspectRatio);
        frameInstance.setSize(aspectRatio.getWidth(), aspectRatio.getHeight());
        addPlaceholders(context, frameInstance);
        PPPFrameInstance.loadPrefs(context);
        frameInstance.layoutPlaceholders();
        // fill placeholders with the cached media
        FrameInstanceUtils.fillPlaceholders(mediaCache.getMedia(), frameInstance.getPlaceholders());
        // Cleared after filling, so the cache is emptied once its media has been placed.
        mediaCache.clear();
        return frameInstance;
    }

    /**
     * Its guards make it a no-op for a zero-sized instance or for one that already has placeholder
     * instances, so calling it twice adds no duplicates.
     */
    private static void addPlaceholders(Context context, PPPFrameInstance pppFrameInstance) {
        if (pppFrameInstance.getWidth() == 0 || pppFrameInstance.getHeight() == 0) {
            Log.e(TAG, "Width and height should be higher than 0.");
            return;
        }

        if (pppFrameInstance.getPlaceholders().size() > 0) {
            Log.e(TAG, "Placeholder instances already computed");
            return;
        }

        // After the check above the instance list is empty, so this holds only when the template
        // defines no placeholders.
        if (pppFrameInstance.getFrame().getPlaceholders().size() == pppFrameInstance.getPlaceholders().size()) {
            // Frame has no placeholders
            return;
        }

        for (PPPPlaceholder placeholder : pppFrameInstance.getFrame().getPlaceholders()) {
            RectF placeholderPosition = new RectF();
            float l, t, r, b;
            // Positions are percentages of the frame, rounded up to whole pixels. Example: frame
            // width 1080, x 33 and width 34 give l = 356.4 and r = 723.6, so left 357 and right
            // 724, a cell 367 px wide.
            l = pppFrameInstance.getWidth() * placeholder.getX() / 100f;
            r = (pppFrameInstance.getWidth() * placeholder.getX() + pppFrameInstance.getWidth() * placeholder.getWidth()) / 100f;
            t = pppFrameInstance.getHeight() * placeholder.getY() / 100f;
            b = (pppFrameInstance.getHeight() * placeholder.getY() + pppFrameInstance.getHeight() * placeholder.getHeight()) / 100f;

            placeholderPosition.left = (float) Math.ceil(l);
            placeholderPosition.right = (float) Math.ceil(r);
            placeholderPosition.top = (float) Math.ceil(t);
            placeholderPosition.bottom = (float) Math.ceil(b);

            Log.d(TAG, placeholder.getPlaceholderId() + " Rect without border " + placeholderPosition.toShortString()
                    + "W:" + placeholderPosition.width() + " H:" + placeholderPosition.height());

            // The layer is the cell's place in the frame: the editor looks cells up by it.
            PPPPlaceholderInstance placeholderInstance = new PPPPlaceholderInstance(
                    pppFrameInstance,
                    placeholder.getIndex(),
                    placeholderPosition
            );
            placeholderInstance.setPosition(PPPFrame.DEFAULT_BORDER_COLOR);

            PPPWatermark watermark = placeholder.getWatermark();
            // A template without a watermark cell signs the cell in its bottom right corner.
            if (watermark == null && placeholder.getX() + placeholder.getWidth() >= 100 && placeholder.getY() + placeholder.getHeight() >= 100) {
                // Example: a cell at x 50, width 50, y 50, height 50 reaches 100 on both axes and
                // gets the default margins; every cell that reaches both far edges qualifies.
                watermark = new PPPWatermark(context, WATERMARK_MARGIN, WATERMARK_MARGIN);
            }
            if (watermark != null) {
                placeholderInstance.setWatermark(watermark);
                // The secondary copy takes the primary's margins and is loaded here, while the
                // primary is attached as it is.
                PPPWatermark secondaryWatermark = new PPPWatermark(
                        context,
                        watermark.getMarginX(),
                        watermark.getMarginY());
                secondaryWatermark.load(context);
                placeholderInstance.setSecondaryWatermark(secondaryWatermark);
            }

            // Added in template order, so list positions follow the template's placeholder order.
            pppFrameInstance.getPlaceholders().add(placeholderInstance);
        }
    }
}
