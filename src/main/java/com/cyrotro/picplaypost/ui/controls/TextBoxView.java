/*
 * Hosts a text box inside a RelativeLayout that the user drags with one finger and pinch-scales,
 * and mirrors its position, size, scale and text settings into a TextBoxModel that it owns. Each
 * touch event goes to the scale detector first and then to the drag handling. The drag handling
 * moves the view immediately, and on release it writes the final position into the model and calls
 * saveAttribute. createTextBoxView builds an instance from the data-bound layout, attaches a view
 * model, registers it with the frame instance and sizes it to a sample string. The bitmap, file
 * and geometry methods pass straight through to the model.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.TextBoxModel;
import com.cyrotro.picplaypost.databinding.TextBoxLayoutBinding;
import com.cyrotro.picplaypost.viewmodel.TextBoxViewModel;

/**
 * This is a more like a container for a textbox.
 * Not that this belongs to a layout, it does its interacting
 * and rendering inside a RelativeLayout (I.e. drag-n-drop and scaling).
 */
public class TextBoxView extends RelativeLayout {
    //region members
    private float touchX;
    /**
     * Raw touch coordinates are screen-based, while touchX/touchY hold the active pointer's last
     * view-local position; the drag offset links the two.
     */
    private float touchY;
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Active pointer id; it is set to -1 after ACTION_UP or ACTION_CANCEL.
     */
    private int pointerId;
    /**
     * Sums the view-local movement of the active pointer across ACTION_MOVE events.
     */
    private float translateX;
    private float translateY;
    /**
     * Cumulative pinch scale, starting at identity and kept within MIN_SCALE..MAX_SCALE by
     * onScale.
     */
    private float scale = 1.0f;
    private float posX = 0.0f;
    private float posY = 0.0f;
    /**
     * Last raw touch seen in ACTION_MOVE, or -1 before any move; onSizeChanged copies it into the
     * attribute.
     */
    private float touchRawX = -1f;
    private float touchRawY = -1f;
    private int lastAction;
    /**
     * Stays null in edit mode, because init returns early there.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Created with this view and never replaced, so every getter and delegate below works on the
     * same model.
     */
    private final TextBoxModel model = new TextBoxModel(this);
    private Paint paint = new Paint();
    //endregion

    //region constructor
    private TextBoxView(){
        super(null, null);
    }

    public TextBoxView(Context context) {
        super(context);
        init(context);
    }

    public TextBoxView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }
    //endregion

    /**
     * Scale gesture listener binding.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so multiplying builds up the
            // total. For example 1.0 * 1.2 = 1.2; repeated growth past 5.0 clamps to MAX_SCALE.
            scale *= detector.getScaleFactor();
            scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
            setScaleX(scale);
            setScaleY(scale);

            // The scale goes to the model twice, through setScale and through the attribute's
            // scale field, so both stay in step.
            model.setScale(scale);

            TextBoxModel.Attribute attribute = model.getAttribute();
            attribute.scale = scale;
            model.setAttribute(attribute);

            // Returning true tells the detector the factor was used, so the next factor is
            // measured from the current span.
            return true;
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Seeds the model's attribute from the inflated tv_render child's text size, text and
        // default color; if there is no such child, the attribute is left untouched.
        TextView render = (TextView)this.findViewById(R.id.tv_render);
        if(render != null){
            TextBoxModel.Attribute attribute = model.getAttribute();
            attribute.font = render.getTextSize();
            attribute.text = render.getText().toString();
            attribute.color = render.getTextColors().getDefaultColor();
            model.setAttribute(attribute);
        }
    }

    /**
     * View touch listener. Handles dragging.
     * @param event
     * The MotionEvent.
     * @return
     * The MotionEvent status.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those handled below, so a pinch can scale and
        // drag in the same gesture.
        if (scaleDetector != null) scaleDetector.onTouchEvent(event);
        // Masking strips the pointer index, so ACTION_POINTER_UP matches its case whatever pointer
        // lifted.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final int pointerIndex = event.getActionIndex();
                posX = this.getX();
                posY = this.getY();
                // Offset between the view origin and the finger. For a view at x=100 touched at
                // raw x=250 it is -150, so a move to raw x=300 places the view at 150 and keeps
                // the finger over the same spot.
                dragOffsetX = this.posX - event.getRawX();
                dragOffsetY = this.posY - event.getRawY();

                touchX = event.getX(pointerIndex);
                touchY = event.getY(pointerIndex);
                // Save the ID of this pointer
                pointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();

                posX = event.getRawX() + dragOffsetX;
                posY = event.getRawY() + dragOffsetY;

                // A zero duration applies the new x/y at once through the view property animator.
                this.animate()
                    .x(posX)
                    .y(posY)
                    .setDuration(0)
                    .start();

                // Find the index of the active pointer and fetch its position
                int mainPointerIndex = event.findPointerIndex(pointerId);

                float y = event.getY(mainPointerIndex);
                float x = event.getX(mainPointerIndex);
                // Deltas from the previous event are added to the translation totals, then
                // touchX/touchY advance to the current position.
                float dx = x - touchX;
                float dy = y - touchY;

                translateX += dx;
                translateY += dy;

                invalidate();

                touchX = x;
                touchY = y;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointIndex = event.getActionIndex();
                final int upPointerId = event.getPointerId(pointIndex);
                if (upPointerId == pointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointIndex == 0 ? 1 : 0;
                    touchX = event.getX(newPointerIndex);
                    touchY = event.getY(newPointerIndex);
                    pointerId = event.getPointerId(newPointerIndex);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only drops the active pointer; unlike ACTION_UP, it stores
                // no position.
                pointerId = -1;
                break;
            case MotionEvent.ACTION_UP:
                //Save the updated values of x and y.
                TextBoxModel.Attribute attribute = model.getAttribute();
                // getX/getY include the translation applied by the animator during the drag, so
                // this is the final dropped position.
                attribute.locX = getX();
                attribute.locY = getY();
                model.setAttribute(attribute);

                lastAction = action;

                model.saveAttribute();

                // When all is finish put a negative value
                pointerId = -1;

                Log.e("DragNDrop", "x:" + attribute.locX + " y:" + attribute.locY + "  xPos:" + translateX + " yPos:" + translateY);
                break;
            default:
                // Other masked actions, such as a second pointer going down, are reported as not
                // handled; the scale detector has already seen them.
                return false;
        }
        return true;
    }

    private void init(Context context) {
        // The layout editor preview gets no detector, which is why onTouchEvent checks it for
        // null.
        if (isInEditMode()) return;
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change records the new dimensions, the current position and the last raw touch
        // into the attribute.
        TextBoxModel.Attribute attribute = model.getAttribute();
        attribute.width = w;
        attribute.height = h;
        attribute.locX = getX();
        attribute.locY = getY();
        attribute.touchRawX = touchRawX;
        attribute.touchRawY = touchRawY;
        model.setAttribute(attribute);

    }

    /**
     * Returns this so it can be chained after setTextBoxAttribute.
     */
    public TextBoxView commit(){
        this.model.saveAttribute();
        return this;
    }

    public TextBoxView setTextBoxAttribute(TextBoxModel.Attribute attribute){
        this.model.setAttribute(attribute);
        return this;
    }

    public static TextBoxView createTextBoxView(Context context, PPPFrameInstance frameInstance){
        TextBoxLayoutBinding textBoxLayoutBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.text_box_layout, null, false);
        // Returns null when inflation yields no binding; nothing is registered with the frame
        // instance in that case.
        if(textBoxLayoutBinding == null) return null;

        TextBoxViewModel viewModel = new TextBoxViewModel();
        textBoxLayoutBinding.setViewModel(viewModel);

        frameInstance.addTextBoxView(textBoxLayoutBinding.boxView);

        //Resize the Textbox view to fitContent
        TextBoxModel.Attribute attribute = textBoxLayoutBinding.boxView.getTextBoxCachedAttribute();
        Rect bounds = new Rect();
        //Just a sample text "xxxxxxxxx"
        textBoxLayoutBinding.textView.getPaint().getTextBounds("xxxxxxxxx", 0, "xxxxxxxxx".length(), bounds);
        attribute.width = bounds.width();
        attribute.height = bounds.height();

        // Only the measured width goes into the layout params, truncated to int; the height wraps
        // content and the box is centred in its FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)attribute.width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        textBoxLayoutBinding.boxView.setLayoutParams(params);

        return textBoxLayoutBinding.boxView;
    }

    public Bitmap getBitmap(){
        return this.model.captureView();
    }

    public Bitmap getBitmapFromFilePath(){
        return this.model.loadBitmap();
    }

    public TextBoxModel.Attribute getTextBoxAttribute(){
        return this.model != null ? this.model.getAttribute() : null;
    }

    public TextBoxModel.Attribute getTextBoxCachedAttribute(){
        return this.model != null ? this.model.reloadAttribute() : null;
    }

    public String saveBitmapToFile(Bitmap bitmap){
        return this.model.saveBitmap(bitmap);
    }

    public String saveToFile(){
        return this.model.saveBitmap(null);
    }

    /**
     * These geometry helpers forward their arguments unchanged to differently named model methods;
     * for example, isOverlapping returns model.isOutOfBounds.
     */
    public PointF transformPoint(Bitmap source, PointF point, RectF container){
        return this.model.clampPosition(source, point, container);
    }

    public boolean isOverlapping(RectF parent, RectF child){
        return this.model.isOutOfBounds(parent, child);
    }

    public RectF computeRect(RectF source, RectF destination){
        return this.model.scaleRect(source, destination);
    }

    public Bitmap cropBitmap(Bitmap bitmap, RectF destination, RectF source ){
        return this.model.scaleBitmap(bitmap, destination, source);
    }

    /**
     * Lower and upper limits for the pinch scale clamp in onScale.
     */
    private static final float MIN_SCALE = 0.1f;
    private static final float MAX_SCALE = 5.f;
}
