/*
 * Builds a colour picker inside a RelativeLayout from a hue/saturation wheel, a value slider in a
 * white-padded holder to its right, and white and black swatches beside them. A colour moves from
 * the wheel to the slider to the picker. A touch on the wheel sends its colour to the slider,
 * which keeps its own value. The slider then reports the full HSV colour, and the picker stores
 * it, recolours currentColorView and forwards it to the outside listener. A swatch tap goes
 * straight to the outside listener without changing selectedColor.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class HSVColorPicker extends RelativeLayout {

    private OnColorSelectedListener listener;
    private View whiteSwatch;
    private View blackSwatch;
    /**
     * Starts as opaque white; it is updated by setSelectedColor and by every slider report.
     */
    private int selectedColor = 0xFFFFFFFF;
    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;
    private View currentColorView;

    public static interface OnColorSelectedListener {
        /**
         * Receives the chosen colour as an ARGB int.
         */
        public void onColorSelected(Integer selected);
    }

    public HSVColorPicker(Context context) {
        super(context);
        setup(context);
    }

    public HSVColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public HSVColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }


    /**
     * Children are placed with RelativeLayout rules that refer to the fixed ids 1 to 4, so each id
     * has to stay unique within this layout. Sizes are in dp, converted through the display
     * density: a 176 dp wheel, a 1 dp padding and 32 dp swatches.
     */
    public void setup(Context context) {

        this.colorWheel = new HSVColorWheel(context);

        this.valueSlider = new HSVValueSlider(context);

        float scale = context.getResources().getDisplayMetrics().density;
        int padding = (int) (1 * scale);
        int blockSize = (int) (176 * scale);

        LayoutParams params = new LayoutParams(blockSize, blockSize);
        params.rightMargin = (int) (16 * scale);
        
        // The wheel's colour goes to the slider with skipValue true, so picking a hue or
        // saturation keeps the brightness the slider already shows.
        colorWheel.setListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(Integer selected) {
                valueSlider.setColor(selected, true);
            }
        });
        // Wheel setColor only updates its marker and does not call the listener, so no colour is
        // reported during setup.
        this.colorWheel.setColor(selectedColor);
        this.colorWheel.setId(1);
        addView(colorWheel, params);

        int currentValueSize = (int) (32 * scale);

        // slider stuff
        FrameLayout sliderHolder = new FrameLayout(context);
        sliderHolder.setBackgroundColor(0xFFFFFFFF);
        sliderHolder.setPadding(padding, padding, padding, padding);
        sliderHolder.setId(2);

        // The holder is two paddings wider than a swatch, so the white background shows as a 1 dp
        // frame around the slider.
        LayoutParams sliderHolderParams = new LayoutParams(padding * 2 + currentValueSize, blockSize);
        sliderHolderParams.rightMargin = (int) (16 * scale);
        sliderHolderParams.addRule(RelativeLayout.RIGHT_OF, 1);

        addView(sliderHolder, sliderHolderParams);

        // The slider gets its starting colour before its listener is attached, so setup produces
        // no callback.
        this.valueSlider.setColor(selectedColor, false);
        this.valueSlider.setListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(Integer selected) {
                // Every slider change lands here, whether it comes from a slider touch, a wheel
                // pick or setSelectedColor.
                HSVColorPicker.this.selectedColor = selected;
                HSVColorPicker.this.currentColorView.setBackgroundColor(HSVColorPicker.this.selectedColor);
                if (HSVColorPicker.this.listener != null) HSVColorPicker.this.listener.onColorSelected(HSVColorPicker.this.selectedColor);
            }
        });
        sliderHolder.addView(this.valueSlider);

        // current color view
        FrameLayout swatchHolder = new FrameLayout(context);
        swatchHolder.setBackgroundColor(0xFFFFFFFF);
        LayoutParams swatchHolderParams = new LayoutParams(padding * 2 + currentValueSize, blockSize);
        swatchHolder.setPadding(padding, padding, padding, padding);
        swatchHolderParams.addRule(RelativeLayout.RIGHT_OF, 2);

        this.currentColorView = new View(context);
        this.currentColorView.setBackgroundColor(HSVColorPicker.this.selectedColor);
        swatchHolder.addView(this.currentColorView);

        // The white swatch sits to the right of the slider holder (id 2), aligned with its top;
        // the black swatch is then placed below the white one through id 3.
        LayoutParams currentColorParams = new LayoutParams(currentValueSize, currentValueSize);
        currentColorParams.addRule(RelativeLayout.RIGHT_OF, 2);
        currentColorParams.addRule(RelativeLayout.ALIGN_TOP, 2);

        // white button
        this.whiteSwatch = new View(context);
        this.whiteSwatch.setId(3);
        this.whiteSwatch.setBackgroundColor(0xFFFFFFFF);
        this.whiteSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swatch taps report to the outside listener directly, so selectedColor, the wheel
                // and the slider keep their previous colour.
                if (listener != null) listener.onColorSelected(0xFFFFFFFF);
            }
        });
        addView(this.whiteSwatch, currentColorParams);

        LayoutParams blackParams = new LayoutParams(currentValueSize, currentValueSize);
        blackParams.addRule(RelativeLayout.BELOW, 3);
        blackParams.addRule(RelativeLayout.ALIGN_LEFT, 3);
        blackParams.topMargin = (int) (16 * scale);

        // black button
        this.blackSwatch = new View(context);
        this.blackSwatch.setId(4);
        this.blackSwatch.setBackgroundColor(0xFF000000);
        this.blackSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onColorSelected(0xFF000000);
            }
        });
        addView(this.blackSwatch, blackParams);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The slider's setColor notifies its listener, so this call also reaches the outside listener
     * with the new colour.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        this.valueSlider.setColor(this.selectedColor, false);
        this.colorWheel.setColor(this.selectedColor);
        this.currentColorView.setBackgroundColor(this.selectedColor);
    }


    /**
     * The wheel is rendered once into a bitmap on a coarse sample grid. Hue runs around the centre
     * and saturation rises outward. A crosshair marker shows the hsv held in this view.
     */
    private static class HSVColorWheel extends View {

        private Rect rect;

        private Paint markerPaint = new Paint();

        private Bitmap wheelBitmap;
        private int[] pixels;
        /**
         * Size in device pixels of one sample of the wheel grid, roughly the display density and
         * never less than 1.
         */
        private int sampleSize;
        private int markerRadius;
        /**
         * Half the marker radius is kept free around the wheel, so a crosshair near the rim is
         * drawn less clipped.
         */
        private int inset;

        // radius at which the saturation reaches 1
        private float saturationRadius;

        private Point marker = new Point();
        /**
         * Hue and saturation are shared between the marker drawing and colorAt, which writes touch
         * results into this array. Value stays 1 unless setColor changes it.
         */
        float[] hsv = new float[]{0, 0, 1};

        private float center;
        private int rows;

        private float innerRadius;
        private float ringWidth;
        private int columns;
        private int[] tempPixels;
        private float outerRadius;

        private OnColorSelectedListener listener;

        private final Context context;

        /**
         * Guards the one-time bitmap build: whichever of onMeasure or onSizeChanged first sees a
         * non-zero size builds it, and later size changes keep that bitmap.
         */
        private boolean wheelReady;

        public HSVColorWheel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            init();
        }

        public HSVColorWheel(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            init();
        }

        public HSVColorWheel(Context context) {
            super(context);
            this.context = context;
            init();
        }

        private void init() {
            float scale = this.context.getResources().getDisplayMetrics().density;

            this.sampleSize = Math.max(1, (int) (1 * scale));
            this.markerRadius = (int) (10 * scale);
            this.markerPaint.setStrokeWidth((int) (2 * scale));
            this.inset = this.markerRadius / 2;
        }

        public void setListener(OnColorSelectedListener listener) {
            this.listener = listener;
        }

        public void setColor(int color) {
            Color.colorToHSV(color, this.hsv);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (this.wheelBitmap != null) {
                canvas.drawBitmap(this.wheelBitmap, null, this.rect, null);
                // Hue degrees become radians. The position is negated because the wheel gives a
                // pixel at angle θ the hue θ + 180. So red (hue 0) sits left of the centre,
                // matching a pixel at (-r, 0), where atan2 gives 180 and adding 180 gives 360.
                float positionRadians = this.hsv[0] / 180 * (float) Math.PI;
                this.marker.x = this.rect.left + (int) (-(float) Math.cos(positionRadians) * this.hsv[1] * this.saturationRadius + this.center);
                this.marker.y = this.rect.top + (int) (-(float) Math.sin(positionRadians) * this.hsv[1] * this.saturationRadius + this.center);
                canvas.drawLine(this.marker.x - this.markerRadius, this.marker.y, this.marker.x + this.markerRadius, this.marker.y, this.markerPaint);
                canvas.drawLine(this.marker.x, this.marker.y - this.markerRadius, this.marker.x, this.marker.y + this.markerRadius, this.markerPaint);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (!this.wheelReady && h > 0) {
                initBitmap(w, h);
            }
        }


        private void initBitmap(int w, int h) {

            this.wheelReady = true;

            this.rect = new Rect(this.inset, this.inset, w - this.inset, h - this.inset);

            this.wheelBitmap = Bitmap.createBitmap(w - (this.inset * 2), h - (this.inset * 2), Bitmap.Config.ARGB_8888);

            // Integer halving of the smaller side. With density 2 and a 352 px view, the inset is
            // 10, the rect is 332 px, the centre is 166 and saturationRadius is about 161.
            this.center = Math.min(this.rect.width(), this.rect.height()) / 2;
            this.saturationRadius = this.center * 0.97f;

            // The sample grid is the rect divided by sampleSize. With the numbers above and a
            // sample size of 2, the grid is 166 by 166, outerRadius is 83, innerRadius is about
            // 80.5 and the ring is about 2.5 samples wide.
            this.columns = this.rect.width() / this.sampleSize;
            this.rows = this.rect.height() / this.sampleSize;

            this.outerRadius = Math.min(this.columns, this.rows) / 2;
            this.innerRadius = this.outerRadius * 0.97f;
            this.ringWidth = this.outerRadius - this.innerRadius;

            this.tempPixels = new int[this.columns * this.rows];
            this.pixels = new int[this.rect.width() * this.rect.height()];
            updateBitmap();
        }

        private void updateBitmap() {
            int width = this.rect.width();
            int height = this.rect.height();

            float[] nextColor = new float[]{0, 0, 1};
            // x and y are sample offsets from the wheel centre. Index 0 already counts as a row
            // start, so the first row is at y = -outerRadius + 1.
            int x = (int) -this.outerRadius;
            int y = (int) -this.outerRadius;
            for (int i = 0; i < this.tempPixels.length; i++) {
                if (i % this.columns == 0) {
                    x = (int) -this.outerRadius;
                    y++;
                } else x++;

                double distance = Math.sqrt(x * x + y * y);

                if (distance <= this.outerRadius) {
                    nextColor[0] = (float) (Math.atan2(y, x) / Math.PI * 180f) + 180;
                    // Saturation reaches 1 at innerRadius. In the ring beyond it, alpha falls
                    // linearly, so a sample halfway across the ring gets about 0x80 and the rim
                    // fades out.
                    nextColor[1] = (float) (distance / this.innerRadius);
                    int alpha = distance <= this.innerRadius ? 0xFF : 0xFF - (int) ((distance - this.innerRadius) / this.ringWidth * 0xFF);
                    this.tempPixels[i] = Color.HSVToColor(alpha, nextColor);
                } else {
                    // Samples outside the outer radius are left fully transparent.
                    this.tempPixels[i] = 0;
                }
            }

            // Scales the sample grid up to the full rect by nearest neighbour and clamps px and py
            // so that leftover pixels reuse the last sample. With a square rect and grid, pixels[x
            // * height + y] is row x, column y in setPixels' row-major layout, and it receives
            // tempPixels row px, column py.
            for (x = 0; x < width; x++) {
                int px = x / this.sampleSize;
                if (px >= this.columns) px = this.columns - 1;
                for (y = 0; y < height; y++) {
                    int py = y / this.sampleSize;
                    if (py >= this.rows) py = this.rows - 1;
                    this.pixels[x * height + y] = this.tempPixels[py + (px * this.rows)];
                }
            }

            this.wheelBitmap.setPixels(this.pixels, 0, width, 0, 0, width, height);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The wheel takes the smaller of the offered width and height, so it is square, and it
            // may build its bitmap here before onSizeChanged runs.
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            if (size > 0 && !this.wheelReady) {
                initBitmap(size, size);
            }
            setMeasuredDimension(size, size);
        }

        /**
         * The point is measured from the wheel centre, using the same hue convention as the
         * bitmap. Saturation is clamped to 0..1 at saturationRadius, so a touch outside the wheel
         * gives full saturation at that angle. The value already in hsv[2] is kept.
         */
        public int colorAt(int x, int y, float[] hsv) {


            int distanceX = (int) (x - this.rect.left - this.center);
            int distanceY = (int) (y - this.rect.top - this.center);

            double distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);

            hsv[0] = (float) (Math.atan2(distanceY, distanceX) / Math.PI * 180f) + 180;
            hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / this.saturationRadius)));
            return Color.HSVToColor(hsv);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    // Down and move both pick a colour, writing into this.hsv so the redrawn
                    // marker follows the finger. Returning true keeps the move events coming.
                    if (this.listener != null) this.listener.onColorSelected(colorAt((int) event.getX(), (int) event.getY(), this.hsv));
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * A vertical strip shows the current hue and saturation at every value, from dark at the top
     * to full brightness at the bottom. A greyscale band marks the current value.
     */
    private static class HSVValueSlider extends View {
        private Rect fullRect;
        private Rect pixelRect;

        private OnColorSelectedListener listener;

        private Bitmap bitmap;
        private int[] pixels;

        float[] hsv = new float[]{0, 0, 1};
        private boolean bitmapReady;

        public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public HSVValueSlider(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HSVValueSlider(Context context) {
            super(context);
        }

        public void setListener(OnColorSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * With skipValue the previous brightness is restored after the conversion, so only hue and
         * saturation change. The listener is called on every call, even when nothing changed.
         */
        public void setColor(int color, boolean skipValue) {
            float lastValue = this.hsv[2];
            Color.colorToHSV(color, this.hsv);

            if (skipValue) this.hsv[2] = lastValue;
            if (this.listener != null) this.listener.onColorSelected(Color.HSVToColor(this.hsv));
            updateBitmap();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (this.bitmap != null) {
                canvas.drawBitmap(this.bitmap, 0, 0, null);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (!this.bitmapReady && h > 0) {
                initBitmap(w, h);
            }
        }

        protected void initBitmap(int w, int h) {
            this.bitmapReady = true;
            this.pixelRect = new Rect(0, 0, w, 1);
            this.fullRect = new Rect(0, 0, w, h);

            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.pixels = new int[w * h];

            updateBitmap();
        }

        private void updateBitmap() {
            // Before the first non-zero size there is no bitmap, so colour changes are only stored
            // in hsv until then.
            if (this.bitmap == null) return;

            int h = getHeight();
            int w = getWidth();
            float[] currentHsv = new float[3];
            currentHsv[0] = this.hsv[0];
            currentHsv[1] = this.hsv[1];
            currentHsv[2] = 1;
            float sliderValue = 0;
            float sliderUnit = (1f / h);
            // Rows within 12 px of this position form the indicator band. With h = 100 and value
            // 0.5, it covers rows 38 to 62.
            int indicatorY = (int) (this.hsv[2] * h);

            for (int y = 0; y < h; y++) {
                // Each row's value is (y + 1) / h, so the top row is slightly above 0 and the
                // bottom row reaches 1.
                sliderValue += sliderUnit;
                if (y < indicatorY - 12 || y > indicatorY + 12) {
                    currentHsv[2] = sliderValue;
                    this.pixels[y * w] = Color.HSVToColor(currentHsv);
                } else {
                    // Inside the band each row is an opaque grey that is the inverse of the row's
                    // value. At value 0.5 this gives 0xFF - 127 = 0x80 in each channel.
                    this.pixels[y * w] = 0xff000000 + 0x010101 * (0xFF - (int) (0xFF * sliderValue));
                }
                // The first pixel of each row is copied across the whole width, since colour
                // changes only vertically.
                for (int s = 1; s < w; s++) {
                    this.pixels[s + (y * w)] = this.pixels[y * w];
                }
            }

            this.bitmap.setPixels(this.pixels, 0, w, 0, 0, w, h);
            invalidate();
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    // The touch is clamped to the bitmap rows, so the value runs from 0 to (h - 1)
                    // / h. With h = 100, a touch at 150 gives row 99 and value 0.99.
                    int y = Math.max(0, Math.min(this.bitmap.getHeight() - 1, (int) event.getY()));

                    float valueAtY = (float) y / (float) this.bitmap.getHeight();
                    // The listener and a redraw run only when the value actually changes, so
                    // repeated moves on the same row are ignored.
                    if (this.hsv[2] != valueAtY) {
                        this.hsv[2] = valueAtY;
                        if (this.listener != null) this.listener.onColorSelected(Color.HSVToColor(this.hsv));
                        updateBitmap();
                        invalidate();
                    }

                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
