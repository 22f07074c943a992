package com.cyrotro.picplaypost.imagerender;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.bo.TextBoxModel;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.ui.controls.TextBoxView;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.ImageRendererUtils;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the collage of a frame instance as a photo, the way the editor shows it: the background
 * (colour or pattern) in the border, each cell's media cut to its cell with the frame's corners,
 * the empty cells in the border grey, the text box, and the watermark. The photo is written as a
 * JPEG. Its longer side is the largest picture the device's cameras take (ImageRendererUtils); a
 * standalone photo is padded to a white square with the collage in its middle.
 */
public class ImageRenderer {
    private static final String TAG = ImageRenderer.class.getSimpleName();
    private static final int JPEG_QUALITY = 95;

    private final Activity activity;
    private final PPPFrameInstance frameInstance;
    private final boolean standalone;
    private ImageRendererListener listener;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageRenderer(Activity activity, PPPFrameInstance frameInstance, boolean standalone) {
        this.activity = activity;
        this.frameInstance = frameInstance;
        this.standalone = standalone;
        fillPaint.setColor(PPPFrame.DEFAULT_BORDER_COLOR);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setListener(ImageRendererListener listener) {
        this.listener = listener;
    }

    /** Renders to a new, time-stamped file in the PicPlayPost folder; fails if it can't be written. */
    public String renderToGallery() {
        return save(render(), PPPShareFileUtils.createTimestampedPhotoPath());
    }

    /** Renders to the share photo, which each share overwrites; fails if it can't be written. */
    public String renderToShareFile() {
        return save(render(), PPPShareFileUtils.getSharePhotoPath(activity));
    }

    private Bitmap render() {
        float scale = ImageRendererUtils.getScale(frameInstance.getAspectRatio(), ImageRendererUtils.getMaxPictureSize());
        int frameWidth = Math.round(frameInstance.getWidth() * scale);
        int frameHeight = Math.round(frameInstance.getHeight() * scale);
        int width = frameWidth;
        int height = frameHeight;
        if (standalone && frameWidth != frameHeight) {
            width = Math.max(frameWidth, frameHeight);
            height = width;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Everything below is drawn in the collage's own pixels.
        canvas.translate((width - frameWidth) / 2, (height - frameHeight) / 2);

        RectF frameRect = new RectF(0, 0, frameWidth, frameHeight);
        canvas.drawRect(frameRect, frameInstance.getBackground().getPaint());

        float radius = frameInstance.getCorners() * scale;
        int cells = frameInstance.getPlaceholders().size();
        int drawn = 0;
        for (PPPPlaceholderInstance placeholder : frameInstance.getPlaceholders()) {
            RectF cell = scaled(placeholder.getBounds(), scale);
            if (cell.width() >= 1 && cell.height() >= 1) {
                if (placeholder.isMediaLoaded()) {
                    drawMedia(canvas, placeholder, cell, scale, radius);
                } else {
                    canvas.drawRoundRect(cell, radius, radius, fillPaint);
                }
            }
            drawn++;
            notifyProgress(drawn * 90 / (cells + 1));
        }

        drawTextBox(canvas, frameRect);
        drawWatermark(canvas, frameWidth, frameHeight, scale);
        notifyProgress(95);
        return bitmap;
    }

    /** The media as the cell shows it: centred, scaled and turned as the user left it, cut to the cell. */
    private void drawMedia(Canvas canvas, PPPPlaceholderInstance placeholder, RectF cell, float scale, float radius) {
        Rect cellPixels = new Rect(Math.round(cell.left), Math.round(cell.top), Math.round(cell.right), Math.round(cell.bottom));
        Bitmap cellBitmap = Bitmap.createBitmap(cellPixels.width(), cellPixels.height(), Bitmap.Config.ARGB_8888);
        Canvas cellCanvas = new Canvas(cellBitmap);
        cellCanvas.translate(-cellPixels.left, -cellPixels.top);
        // Whatever the media leaves uncovered shows the border grey, as in the editor.
        cellCanvas.drawPaint(fillPaint);

        RectF mediaRect = scaled(placeholder.getMedia().getCenteredBounds(), scale);
        cellCanvas.rotate(placeholder.getMedia().getRotation(), mediaRect.centerX(), mediaRect.centerY());
        cellCanvas.drawBitmap(placeholder.getMedia().getBitmap(), placeholder.getMedia().getBitmapRect(), mediaRect, bitmapPaint);

        if (radius != 0) {
            cellBitmap = BitmapUtils.roundCorners(cellBitmap, radius);
        }
        canvas.drawBitmap(cellBitmap, cellPixels.left, cellPixels.top, bitmapPaint);
        cellBitmap.recycle();
    }

    /**
     * The text box is edited in a container over the editor's frame view; its place and size there
     * are carried over to the collage in proportion.
     */
    private void drawTextBox(Canvas canvas, RectF frameRect) {
        TextBoxView textBox = frameInstance.getTextBoxView();
        if (textBox == null) {
            return;
        }
        TextBoxModel.Attribute attribute = textBox.getTextBoxAttribute();
        if (attribute == null || attribute.text == null || attribute.text.length() == 0
                || attribute.textBoxFrame == null || attribute.textBoxFrame.width() <= 0) {
            return;
        }
        Bitmap captured = textBox.getBitmap();
        if (captured == null) {
            return;
        }
        Bitmap text = textBox.cropBitmap(captured, attribute.textBoxFrame, frameRect);
        if (text == null) {
            return;
        }
        RectF place = textBox.computeRect(attribute.textBoxFrame, frameRect);
        // A pinched box is shown scaled about its centre.
        float boxScale = attribute.scale > 0 ? attribute.scale : 1f;
        float width = text.getWidth() * boxScale;
        float height = text.getHeight() * boxScale;
        float left = place.left + (text.getWidth() - width) / 2;
        float top = place.top + (text.getHeight() - height) / 2;
        if (boxScale != 1f && width >= 1 && height >= 1) {
            text = Bitmap.createScaledBitmap(text, Math.round(width), Math.round(height), true);
        }
        PointF position = textBox.transformPoint(text, new PointF(left, top), frameRect);
        canvas.drawBitmap(text, position.x, position.y, bitmapPaint);
    }

    /**
     * Without Pro editing or a personal watermark the app's logo is stamped on the collage; with
     * either, the user's own watermark text, unless it is still the default text.
     */
    private void drawWatermark(Canvas canvas, int frameWidth, int frameHeight, float scale) {
        PPPPlaceholderInstance placeholder = frameInstance.getFirstPrimaryPlaceholder();
        if (placeholder == null) {
            return;
        }
        boolean unlocked = ApplicationCache.getInstance().getBoolean("PRO.EDITING") || ApplicationCache.getInstance().getBoolean("personal_watermark");
        PPPWatermark watermark = placeholder.pickWatermark(true);
        Bitmap watermarkBitmap = null;
        if (!unlocked) {
            Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
            // computeSize gives the height first, then the width.
            int[] size = PicPlayPostModule.getInstance().createBitmapManager().computeSize(frameInstance.getAspectRatio().getLabel(),
                    frameHeight, frameWidth, logo.getWidth() / logo.getHeight(), activity);
            watermarkBitmap = Bitmap.createScaledBitmap(logo, size[1], size[0], true);
        } else if (watermark != null && watermark.getText() != null
                && !watermark.getText().equalsIgnoreCase(activity.getText(R.string.default_watermark_text).toString())) {
            watermarkBitmap = frameInstance.renderWatermark(activity, scale, true);
        }
        if (watermarkBitmap == null) {
            return;
        }
        RectF placeholderRect = scaled(placeholder.getBounds(), scale);
        PointF position = WatermarkUtils.getWatermarkPosInFrame(watermark, watermarkBitmap, placeholderRect,
                new Rect(0, 0, frameWidth, frameHeight), frameInstance);
        canvas.drawBitmap(watermarkBitmap, position.x, position.y, bitmapPaint);
    }

    private String save(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("the photo could not be encoded");
            }
            notifyProgress(100);
            return path;
        } catch (IOException e) {
            // Thrown on, so the render fails and the share shows its error.
            throw new IllegalStateException("Photo not written to " + path, e);
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private static RectF scaled(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }
}
