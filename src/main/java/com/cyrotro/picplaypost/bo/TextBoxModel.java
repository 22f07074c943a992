/*
 * Holds the text, style, position and frame data of one draggable text box in an Attribute, saves
 * it to shared preferences and produces a bitmap image of the box. The model's Attribute object is
 * never replaced: the constructor and reloadAttribute copy stored values into it and the setters
 * change it in place, so a reference from getAttribute stays live. Setter changes stay in memory
 * until saveAttribute writes every field back. captureView renders the box held by the
 * application's current frame instance, scaleBitmap and scaleRect map it from edit-view space into
 * the text box frame, and saveBitmap writes the image to one fixed file whose path becomes
 * bitmapUrl for loadBitmap to read back.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.TextBoxView;
import com.cyrotro.picplaypost.utils.FileUtility;

import java.io.File;

public class TextBoxModel {

    /**
     * Final and changed only through copyFrom and the setters, so every caller holding
     * getAttribute's result sees later loads and edits.
     */
    private final Attribute attribute;
    /**
     * Taken from the view in the public constructor; captureView uses its application context and
     * saveBitmap uses it to find the external path.
     */
    private Context context;
    private TextBoxModel() {
        this.attribute = new Attribute();
    }

    /**
     * Starts from the stored values, then re-applies color and font through the setters; color
     * passes through an int cast before it is stored back as a float, so any fractional part is
     * dropped.
     */
    public TextBoxModel(TextBoxView textBoxView){
        this.context = textBoxView.getContext();
        this.attribute = new Attribute();
        this.attribute.copyFrom(Attribute.fromPreferences());
        setColor((int)this.attribute.color);
        setFont(this.attribute.font);
    }

    /**
     * Copies values rather than keeping the argument: text and scalars are duplicated, but the two
     * RectF frames end up shared with the argument, so mutating them later affects both objects.
     */
    public TextBoxModel setAttribute(Attribute attribute){
        this.attribute.copyFrom(attribute);
        return this;
    }

    public TextBoxModel setFont(float font){
        this.attribute.font = font;
        return this;
    }

    public TextBoxModel setColor(float color){
        this.attribute.color = color;
        return this;
    }

    public TextBoxModel setScale(float scale){
        this.attribute.scale = scale;
        return this;
    }

    public Attribute getAttribute(){
        return  this.attribute;
    }

    /**
     * Discards unsaved in-memory edits by copying the stored values over the same Attribute
     * instance, which is why the returned object is the one getAttribute gives out.
     */
    public Attribute reloadAttribute(){
        Attribute tmp = Attribute.fromPreferences();
        this.attribute.copyFrom(tmp);
        return  this.attribute;
    }

    /**
     * Only this call saves setter changes; the rectangles are stored from their string forms,
     * which copyFrom refreshes from the frames.
     */
    public TextBoxModel saveAttribute(){
         this.attribute.saveToPreferences();
         return this;
    }

    /**
     * Looks the view up through the application's frame instance instead of using the view passed
     * to the constructor, and returns null when there is no instance or no text box view.
     */
    public Bitmap captureView(){
        ApplicationState state = (ApplicationState) context.getApplicationContext();
        PPPFrameInstance instance = null;
        if (state != null){
            instance = state.getFrameInstance();
        }
        TextBoxView textBoxView = (instance != null) ? instance.getTextBoxView() : null;
        if (textBoxView == null){
            return null;
        }
        // The drawing cache must be enabled and built before it is read, and the bitmap is created
        // from it before the cache is disabled, because disabling it releases the cached image.
        textBoxView.setDrawingCacheEnabled(true);
        textBoxView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(textBoxView.getDrawingCache());
        textBoxView.setDrawingCacheEnabled(false);
        return bitmap;
    }
    /**
     * Resizes the captured bitmap by the ratio between the text box frame width and the edit frame
     * width, and derives the height from the bitmap's own aspect ratio. Example: a 400x100 bitmap,
     * edit width 800 and box width 200 give w = 200 * (400 / 800) = 100 and h = 100 * (100 / 400)
     * = 25. Returns null when either size is not positive or when scaling throws, for example when
     * a size below 1 truncates to 0.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, RectF editFrame, RectF textBoxFrame){
        float editW = editFrame.width();
        float editH = editFrame.height();
        float boxW = textBoxFrame.width();
        float boxH = textBoxFrame.height();
        float bitmapW = bitmap.getWidth();
        float bitmapH = bitmap.getHeight();
        float w = (boxW * (bitmapW / editW));
        float h = (w * (bitmapH / bitmapW));
        Bitmap result = null;
        if (h > 0 && w > 0){
            try {
                result = Bitmap.createScaledBitmap(bitmap, (int) w, (int)h, false);
            }catch (Exception e){
                Log.e(TextBoxModel.class.getSimpleName(), e.getMessage());
                Log.e(TextBoxModel.class.getSimpleName(), "w:" + String.valueOf(w)+"  h:" + String.valueOf(h));
            }
        }

        return result;
    }
    /**
     * Maps the stored location from edit-view space into text-box-frame space; only the origin is
     * scaled, and width and height are added unscaled. Example: locX 100, edit width 400 and box
     * width 200 give left 50, and with attribute width 200 the right edge is 250.
     */
    public RectF scaleRect(RectF editFrame, RectF textBoxFrame){
        RectF scaledRect = new RectF();
        float boxW = textBoxFrame.width();
        float boxH = textBoxFrame.height();
        float editW = editFrame.width();
        float editH = editFrame.height();
        scaledRect.left = (boxW * (attribute.locX / editW));
        scaledRect.top = (boxH * (attribute.locY / editH));
        scaledRect.right = scaledRect.left + attribute.width;
        scaledRect.bottom = scaledRect.top + attribute.height;
        return scaledRect;
    }
    /**
     * Pulls the location back so the bitmap's right and bottom edges do not pass the frame box;
     * left and top are not adjusted, and with a null bitmap or frame box the copied location comes
     * back unchanged. Example: frame right 500, bitmap width 120 and x 420 give 540 > 500, so x
     * becomes 380.
     */
    public PointF clampPosition(Bitmap bitmap, PointF location, RectF frameBox){
        PointF tLocation = new PointF(location.x, location.y);

        if (bitmap != null && location != null &&  frameBox != null){
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float begnPointY = location.y + (float)h;
            float begnPointX = location.x  + (float)w;
            if (begnPointX > frameBox.right){tLocation.x = (frameBox.right - w);}
            if (begnPointY > frameBox.bottom){
                tLocation.y = (frameBox.bottom - h);
            }
        }
        return tLocation;
    }
    /**
     * True when any edge of the text box lies outside the frame box, with touching edges counted
     * as inside; false when either rectangle is null.
     */
    public boolean isOutOfBounds(RectF textBoxFrame, RectF frameBox){
        if (textBoxFrame != null &&  frameBox != null){
            return (textBoxFrame.right > frameBox.right
                    || textBoxFrame.bottom > frameBox.bottom
                    || textBoxFrame.left < frameBox.left
                    || textBoxFrame.top < frameBox.top);
        }
        return false;
    }

    /**
     * Returns the saved file's absolute path, or an empty string when the bitmap is null or
     * recycled, the external path is empty, or writing fails; the same value goes into bitmapUrl
     * but reaches preferences only through saveAttribute.
     */
    public String saveBitmap(Bitmap bitmap){
        if (bitmap == null || bitmap.isRecycled()){return "";}
        StringBuffer buffer = new StringBuffer(FileUtility.getAppExternalPath(context));
        if (buffer == null || buffer.length() < 1){
            return "";
        }
        // Every save targets the same TextBox/ppptextbox.png file under the app's external path,
        // so an earlier image is deleted and replaced.
        buffer.append("/TextBox");
        File parentFolder = new File(buffer.toString());
        if (!parentFolder.exists()){
            parentFolder.mkdirs();
        }
        StringBuffer buffer1 = buffer.append("/ppptextbox.png");
        File file = new File(buffer1.toString());
        if (file.exists()){
            file.delete();
        }
        File saved = null;
        if (bitmap != null){
            saved = FileUtility.saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG);
        }
        attribute.bitmapUrl = (saved != null) ? saved.getAbsolutePath() : "";
        return attribute.bitmapUrl;
    }

    /**
     * Reads back the image whose path saveBitmap recorded; returns null for a null or empty path,
     * a path that does not exist or is a directory, and when decoding fails, in which case
     * decodeFile returns null or the exception is logged.
     */
    public Bitmap loadBitmap(){
        if (attribute.bitmapUrl == null || attribute.bitmapUrl.isEmpty()){return null;}
        Bitmap bitmap = null;
        try {
            File file = new File(attribute.bitmapUrl);
            if (file == null || !file.exists() || !file.isFile()){return null;}
             bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }catch (Exception e){
            Log.e(TextBoxModel.class.getSimpleName(), e.getMessage());
        }
        return bitmap;
    }

    /**
     * Plain value holder whose public fields map one to one to preference keys; the two RectF
     * frames are stored through their string forms editViewRect and textBoxViewRect.
     */
    public static final class Attribute {

        public String text = new String();
        public float width;
        public float height;
        public float zWidth;
        public float zHeight;
        public float font;
        public float fontSize;
        public float color;
        public float scale;
        public float margin;
        public float padding;
        public float position;
        public float rotation;
        public float locX;
        public float locY;
        public float touchRawX;
        public float touchRawY;
        public float textAlign;
        public RectF textBoxFrame;
        public RectF editViewFrame;
        public boolean textBoxExists;
        public float backgroundColor;
        /**
         * Absolute path written by saveBitmap, or an empty string when no image has been saved.
         */
        public String bitmapUrl;
        public String editViewRect;
        public String textBoxViewRect;


        public Attribute() {

        }

        /**
         * Clamps negative locX and locY to 0 (for example -15 becomes 0) and rebuilds the two
         * rectangle strings from the source frames instead of copying the source strings, so the
         * strings match the frames at copy time.
         */
        public void copyFrom(Attribute attribute) {
            this.text  = new String(attribute.text);
            this.font = attribute.font;
            this.fontSize = attribute.fontSize;
            this.color = attribute.color;
            this.backgroundColor = attribute.backgroundColor;
            this.position = attribute.position;
            this.scale = attribute.scale;
            this.width = attribute.width;
            this.zWidth = attribute.zWidth;
            this.height = attribute.height;
            this.zHeight = attribute.zHeight;
            this.rotation = attribute.rotation;
            this.locX = attribute.locX > 0.0f ? attribute.locX : 0.0f;
            this.locY = attribute.locY > 0.0f ? attribute.locY : 0.0f;
            this.padding = attribute.padding;
            this.margin = attribute.margin;
            this.textAlign = attribute.textAlign;
            this.textBoxFrame = attribute.textBoxFrame;
            this.editViewFrame = attribute.editViewFrame;
            this.textBoxExists = attribute.textBoxExists;
            this.bitmapUrl = attribute.bitmapUrl;
            this.editViewRect = Attribute.rectToString(attribute.editViewFrame);
            this.textBoxViewRect = Attribute.rectToString(attribute.textBoxFrame);
        }

        /**
         * Builds a fresh Attribute from stored values, using the same defaults as createDefault
         * for any missing key; the frames are parsed from their stored strings, so an empty string
         * yields a zero rectangle.
         */
        public static Attribute fromPreferences() {
            SharedPreferences preferences = ApplicationCache.getInstance().getPreferences();
            Attribute attribute = new Attribute();
            attribute.text = preferences.getString("DRAG_N_SCALE_TEXT", "");
            attribute.bitmapUrl = preferences.getString("KEY_TEXTBOX_URL_BITMAP", "");
            attribute.font = preferences.getFloat("DRAG_N_SCALE_FONT", 0.0f);
            attribute.fontSize = preferences.getFloat("DRAG_N_SCALE_FONT_SIZE", 8.0f);
            attribute.color = preferences.getFloat("DRAG_N_SCALE_COLOR", -16777216);
            attribute.backgroundColor = preferences.getFloat("DRAG_N_SCALE_COLOR_BG", 2.1311661E09F);
            attribute.scale = preferences.getFloat("DRAG_N_SCALE_SCALE", 1.0f);
            attribute.zWidth = preferences.getFloat("DRAG_N_SCALE_ZWIDTH", 0.0f);
            // The key's mixed case must match the one saveToPreferences writes, or the height is
            // never reloaded.
            attribute.zHeight = preferences.getFloat("DRAG_N_SCALE_zHEIGHT", 0.0f);
            attribute.width = preferences.getFloat("DRAG_N_SCALE_WIDTH", 200.0f);
            attribute.height = preferences.getFloat("DRAG_N_SCALE_HEIGHT", 100.0f);
            attribute.position = preferences.getFloat("DRAG_N_SCALE_POSITION", 0.0f);
            attribute.rotation = preferences.getFloat("DRAG_N_SCALE_ROTATION", 0.0f);
            attribute.locX = preferences.getFloat("DRAG_N_SCALE_LOC_X", 0.0f);
            attribute.locY = preferences.getFloat("DRAG_N_SCALE_LOC_Y", 0.0f);
            attribute.textAlign = preferences.getFloat("DRAG_N_SCALE_TEXT_ALIGN", 0.0f);
            attribute.textBoxExists = preferences.getBoolean("KEY_TEXTBOX_EXIST", false);
            attribute.textBoxViewRect = preferences.getString("KEY_RECT_FRAME_TEXTBOX_VIEW", "");
            attribute.editViewRect = preferences.getString("KEY_RECT_FRAME_EDIT_VIEW", "");
            attribute.editViewFrame = Attribute.stringToRect(attribute.editViewRect);
            attribute.textBoxFrame = Attribute.stringToRect(attribute.textBoxViewRect);
            return attribute;
        }

        /**
         * Reads nothing from preferences and gives zero frames whose string forms are filled in,
         * so they parse back through stringToRect to the same zero rectangle.
         */
        public static Attribute createDefault() {
            Attribute attribute = new Attribute();
            attribute.text = "";
            attribute.font = 0;
            attribute.fontSize = 8.0f;
            attribute.color = -16777216;
            attribute.backgroundColor = 2.1311661E09F;
            attribute.position = 0;
            attribute.scale = 1.0f;
            attribute.width = 200.0f;
            attribute.zWidth = 0.0f;
            attribute.height = 100.0f;
            attribute.zHeight = 0.0f;
            attribute.rotation = 0.0f;
            attribute.locX = 0;
            attribute.locY = 0;
            attribute.textAlign = 0;
            attribute.textBoxFrame = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
            attribute.editViewFrame = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
            attribute.textBoxExists = false;
            attribute.bitmapUrl = "";
            attribute.editViewRect = Attribute.rectToString(attribute.editViewFrame);
            attribute.textBoxViewRect = Attribute.rectToString(attribute.textBoxFrame);
            return attribute;
        }

        /**
         * Writes every saved field through the application cache's editor in one apply call; each
         * key must be spelled exactly as fromPreferences reads it.
         */
        private void saveToPreferences() {
            ApplicationCache.getInstance().edit()
                    .put("DRAG_N_SCALE_TEXT", this.text)
                    .put("DRAG_N_SCALE_FONT", this.font)
                    .put("DRAG_N_SCALE_FONT_SIZE", this.fontSize)
                    .put("DRAG_N_SCALE_COLOR", this.color)
                    .put("DRAG_N_SCALE_COLOR_BG", this.backgroundColor)
                    .put("DRAG_N_SCALE_SCALE", this.scale)
                    .put("DRAG_N_SCALE_POSITION", this.position)
                    .put("DRAG_N_SCALE_ROTATION", this.rotation)
                    .put("DRAG_N_SCALE_WIDTH", this.width)
                    .put("DRAG_N_SCALE_HEIGHT", this.height)
                    .put("DRAG_N_SCALE_ZWIDTH", this.zWidth)
                    .put("DRAG_N_SCALE_zHEIGHT", this.zHeight)
                    .put("DRAG_N_SCALE_LOC_X", this.locX)
                    .put("DRAG_N_SCALE_LOC_Y", this.locY)
                    .put("DRAG_N_SCALE_TEXT_ALIGN", this.textAlign)
                    .put("KEY_TEXTBOX_EXIST", this.textBoxExists)
                    .put("KEY_TEXTBOX_URL_BITMAP", this.bitmapUrl)
                    .put("KEY_RECT_FRAME_EDIT_VIEW", this.editViewRect)
                    .put("KEY_RECT_FRAME_TEXTBOX_VIEW", this.textBoxViewRect)
                    .apply();
        }

        // Serialized as "left-top-right-bottom"
        public static String rectToString(RectF rectF) {
            // Float.toString output can itself contain minus signs, both as a sign and inside an
            // exponent such as 1.0E-5, so stringToRect must tell them apart from separators.
            // Example: RectF(1, -2, 3, 4) gives 1.0--2.0-3.0-4.0.
            StringBuffer buffer = new StringBuffer();
            buffer.append(String.valueOf(rectF.left)).append("-").append(String.valueOf(rectF.top))
                    .append("-").append(String.valueOf(rectF.right)).append("-").append(String.valueOf(rectF.bottom));
            return buffer.toString();
        }

        public static RectF stringToRect(String textRect) {
            RectF rectF = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
            if (textRect == null || textRect.isEmpty()) {
                return rectF;
            }
            // Splits only on a minus that follows a character other than E or another minus, so
            // signs and exponents stay inside their numbers. Example: 1.0--2.0-3.0-4.0 splits
            // after 1.0 but not before 2.0, giving 1.0, -2.0, 3.0 and 4.0; a leading minus has
            // nothing before it and is never treated as a separator.
            String[] points = textRect.split("(?<=[^E-])-");
            // Any count other than four returns the zero rectangle; a part that is not a number
            // makes Float.valueOf throw NumberFormatException, which is not caught here.
            if (points == null || points.length != 4) {
                return rectF;
            }
            rectF.left = Float.valueOf(points[0]);
            rectF.top = Float.valueOf(points[1]);
            rectF.right = Float.valueOf(points[2]);
            rectF.bottom = Float.valueOf(points[3]);
            return rectF;
        }
    }
}
