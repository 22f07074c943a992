package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.cyrotro.picplaypost.R;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range. The range value types can be one
 * of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 * 
 * @param <T>
 *            The Number type of the range values. One of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
    /**
     * The bitmaps are decoded during field initialization, and the size fields below read them.
     * Java runs field initializers in textual order, so these two declarations must stay above
     * thumbWidth and the rest.
     */
    private final Bitmap normalThumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_normal);
    private final Bitmap pressedThumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_pressed);

    private final float thumbWidth = normalThumb.getWidth();
    private final float halfThumbWidth = 0.5f * thumbWidth;
    private final float halfThumbHeight =  0.5f * normalThumb.getHeight();
    private final float trackHalfHeight = 0.3f * halfThumbHeight;
    /**
     * Leaves 1.5 thumb widths at each end so a thumb at 0 or 1 is drawn fully inside the view; a
     * 40 px thumb gives 60 px padding.
     */
    private final float padding = halfThumbWidth + thumbWidth; // padding of 1.5x thumb width

    public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    private static final double NORMALIZED_MIN = 0d;
    private static final double NORMALIZED_MAX = 1d;

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    private final NumberType numberType;
    private final double absoluteMinDouble, absoluteMaxDouble;
    private Thumb activeThumb = null;

    private String maxThumbText, minThumbText;
    private boolean notifyWhileDragging = false;
    private int thumbTextSize = 18;
    private int thumbTextColor = Color.GRAY;
    private boolean showThumbsText = true;
   
    /**
     * Placeholder id until the first ACTION_DOWN assigns a real pointer.
     */
    private int activePointerId = 255;
    int thumbTextY = 0;
    private int touchSlop;  // for measuring if user wants to use onTouch as cursor move
    private float touchX;   // used to mark initial touch X, if using onTouch
    private boolean dragging;
    
    /**
     * Callback listener interface to notify about changed range values.
     * 
     * @param <T>
     *            The Number type the RangeSeekBar has been declared with.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        public void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Creates a new RangeSeekBar.
     *
     * @param absoluteMinValue The minimum value of the selectable range.
     * @param absoluteMaxValue The maximum value of the selectable range.
     * @param context
     * @throws IllegalArgumentException Will be thrown if min/max value type is not one of Long, Double, Integer, Float,
     *                                  Short, Byte or BigDecimal.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        // The type is taken from the min value only, and both selected-value getters convert to
        // that type.
        numberType = NumberType.of(absoluteMinValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }
    private final void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }
    /**
     * Returns the absolute minimum value of the range that has been set at construction time.
     * @return The absolute minimum value of the range.
     */
    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Returns the absolute maximum value of the range that has been set at construction time.
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Returns the currently selected min value.
     * @return The currently selected min value.
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
     * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            // With an empty range the min thumb sits at 0 whatever value is passed.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Returns the currently selected max value.
     * @return The currently selected max value.
     */
  public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
     * @param value The Number value to set the maximum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
    	if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }
    
    /**
     * Registers given listener to callbacks when the range has changed by user. 
     * @param listener The RangeSeekBarChangeListener to register.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    // ************************************************** MOTION Touch:
    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false lets a disabled bar pass the touch on to its parent.
        if(!isEnabled()) {
        	return false;
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // track the most recently added pointer
                activePointerId = event.getPointerId(event.getPointerCount()-1);
                touchX = event.getX(event.findPointerIndex(activePointerId));
                activeThumb = getThumbAtX(touchX);
                if(activeThumb == null) {
                    activeThumb = getClosestThumb(touchX);
                }
                // ------------
                setPressed(true);
                invalidate();
                startDragging(); // set tracking true
                moveThumbToEvent(event);
                // Keeps scrolling parents from taking over the gesture while a thumb is moved.
                disallowParentIntercept();
                break;
                
            case MotionEvent.ACTION_UP:
               
                // A tap that never crossed the touch slop still moves the active thumb to the
                // lifted position, so tapping the track jumps the nearest thumb there.
                if(dragging) {
                    // final update of thumb position
                    moveThumbToEvent(event);
                    stopDragging();
                    setPressed(false);
                } else { // click
                    startDragging();
                    moveThumbToEvent(event);
                    stopDragging();
                }
                // now act as cancel:

                activeThumb = null;
                invalidate();
                // The listener is called once at the end of every gesture, whether or not
                // notifyWhileDragging is set.
                if(listener != null) {
                    listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
            break;
            case MotionEvent.ACTION_MOVE:
                if(activeThumb != null ) {
                    if(dragging) {
                        moveThumbToEvent(event);
                    } else {
                        // only start dragging once the touch moved beyond the touch slop
                        final float x = event.getX(event.findPointerIndex(activePointerId));
                        if( Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            // set bar to tracking finger
                            startDragging();
                            // update thumb position
                            moveThumbToEvent(event);
                            disallowParentIntercept();
                        }
                    }
                    // Runs on every move that has an active thumb, including moves still within
                    // the slop that changed no value.
                    if(notifyWhileDragging && listener != null) {
                        listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = event.getPointerCount() -1;
                // The newest pointer takes over, and touchX is reset so the slop is measured from
                // where it landed.
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if(dragging){
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
            
            default:
                break;
            
        }
        return true;
    }

    private final void handlePointerUp(MotionEvent event)
    {
        final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Assumes the remaining pointer sits at index 0 or 1, which holds when two pointers are
        // down. If index 0 lifts, tracking moves to index 1, otherwise to index 0.
        final int dataIndex =  index ==0 ? 1 : 0;
        if(event.getPointerId(index) == activePointerId) {
            // switch tracking to the remaining pointer:
            touchX = event.getX(dataIndex);
            activePointerId = event.getPointerId(dataIndex);
        }
        
    }
    private final void moveThumbToEvent(MotionEvent ev)
    {
        // just use the current active pointer
        final float x = ev.getX(ev.findPointerIndex(activePointerId));
        if (Thumb.MIN.equals(activeThumb)) {
            setNormalizedMinValue(xToNormalized(x));
        } else if (Thumb.MAX.equals(activeThumb)) {
            setNormalizedMaxValue(xToNormalized(x));
        } 
        
    }
    
    private void disallowParentIntercept() {
        if(getParent() != null){
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void startDragging() {
        dragging = true;
    }
    void stopDragging() {
        dragging = false;
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	int minWidth = 200;
        final int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? minWidth : MeasureSpec.getSize(widthMeasureSpec);

        int thumbHeight = normalThumb.getHeight();
        // The 30 px added below is applied after this cap, so the measured height can exceed the
        // size the parent offered.
        final int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? thumbHeight : Math.min(thumbHeight,
                MeasureSpec.getSize(heightMeasureSpec));
        // -- extend height for more touch area than shown 
        setMeasuredDimension(w,h+30);
    }
    
    @Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
        // draw seek bar background line
        final RectF rect = new RectF(padding, 0.5f * (getHeight() - trackHalfHeight), getWidth() - padding, 0.5f * (getHeight() + trackHalfHeight));
        // draw track itself
        trackPaint.setStyle(Paint.Style.FILL);
        // Colors are set on every draw because trackPaint switches to DEFAULT_COLOR for the
        // selected range and drawThumb switches textPaint to thumbTextColor.
        trackPaint.setColor(Color.GRAY);
        trackPaint.setAntiAlias(true);
        // ---- thumb text
        textPaint.setColor(Color.GRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(thumbTextSize);
        // ----------------------------------------
        canvas.drawRect(rect, trackPaint);
        // draw minimum enclosing bounding rect with selected range
        rect.left = normalizedToX(normalizedMin);
        rect.right = normalizedToX(normalizedMax);

        trackPaint.setColor(DEFAULT_COLOR);
        // draw seek bar active range line
        canvas.drawRect(rect, trackPaint);
        // draw minimum thumb, maximum thumb
        drawThumb(normalizedToX(normalizedMin), Thumb.MIN.equals(activeThumb),
                canvas, minThumbText, true);
        drawThumb(normalizedToX(normalizedMax), Thumb.MAX.equals(activeThumb),
                canvas, maxThumbText, false);

	}
   
    // ****************************************** instance state: 
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());   
        // Only normalized positions are stored, so on restore they are applied against the
        // absolute range of the restoring instance.
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // The parcel must be the Bundle written by onSaveInstanceState; the values are assigned
        // directly, without the setters' clamping.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    } 
    // ********************************************** DRAW:
    
    private void drawThumb(
    		final float x, 
    		final boolean pressed, 
    		Canvas canvas, 
    		String maxminText, 
    		boolean alignRight) {
        
    	final Bitmap thumbImage = pressed ? pressedThumb : normalThumb;
        final float left = x - halfThumbWidth;
        final float ctrY = getHeight() * 0.5f;
        final float top = ctrY - halfThumbHeight;

		canvas.drawBitmap(thumbImage, left, top, trackPaint);
		if ( showThumbsText && maxminText != null && maxminText.length() > 0) {
			textPaint.setTextSize(thumbTextSize);
			textPaint.setColor(thumbTextColor);
			Rect bounds = new Rect();
			textPaint.getTextBounds(maxminText, 0, maxminText.length(), bounds);
			// Computed once from the first drawn text and then reused, so later changes to the
			// text or its size do not move the baseline. Setting thumbTextY back to 0 forces a
			// recount.
			if (thumbTextY == 0) {
				thumbTextY = (int) (top + thumbImage.getHeight() + bounds
						.height()) - 2;
			}
            // The min text ends at the thumb center and the max text starts there, so the two
            // labels grow away from each other.
            if(alignRight) {
                canvas.drawText(maxminText, x - bounds.width(), thumbTextY, textPaint);
            } else {
                canvas.drawText(maxminText, x, thumbTextY, textPaint);
            }
		}
	}

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getThumbAtX(float touchX) {
		boolean minThumb = isWithinThumb(touchX, normalizedMin);
		boolean maxThumb = isWithinThumb(touchX, normalizedMax);

		// When the thumbs overlap, the min thumb cannot move right past max and the max thumb
		// cannot move left past min. A touch in the right half therefore takes MIN, which can
		// still move left, and a touch in the left half takes MAX, which can still move right.
		if (minThumb && maxThumb) {
			// if both thumbs are within reach, pick by the touched half of the view:
            float prop = touchX / (float)getWidth();
            if(prop > 0.5f){
                return Thumb.MIN ;
            } else {
                return Thumb.MAX ;
            }
		} else if (minThumb) {
			return Thumb.MIN;
		} else if (maxThumb) {
			return Thumb.MAX;
		} else {
			return null;
		}
	}

	/**
	 * Decides if given x-coordinate in screen space needs to be interpreted as
	 * "within" the normalized thumb x-coordinate.
	 * 
	 * @param touchX
	 *            The x-coordinate in screen space to check.
	 * @param normalizedThumbValue
	 *            The normalized x-coordinate of the thumb to check.
	 * @return true if x-coordinate is in thumb range, false otherwise.
	 */
	private boolean isWithinThumb(float touchX, double normalizedThumbValue) {
		return Math.abs(touchX - normalizedToX(normalizedThumbValue)) <= halfThumbWidth;
	}

    // **************************************** utility methods:

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Clamps into [0, normalizedMax], so the order of setter calls matters. With min 0.2 and
        // max 0.4, asking for min 0.6 yields 0.4, so to move both values above the current max,
        // set the max first.
        normalizedMin = Math.max(NORMALIZED_MIN, Math.min(NORMALIZED_MAX, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Clamps into [normalizedMin, 1]; with min 0.5, asking for max 0.3 yields 0.5.
        normalizedMax = Math.max(NORMALIZED_MIN, Math.min(NORMALIZED_MAX, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     * @param value
     * @return
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double value) {
        // Integral types truncate toward zero: in an Integer range of 10 to 20, 0.55 gives 15.5
        // and is returned as 15.
        return (T) numberType.convert(absoluteMinDouble + value * (absoluteMaxDouble - absoluteMinDouble));
    }

    /**
     * Converts the given Number value to a normalized double.
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
     private double valueToNormalized(T value) {
        if (0 == absoluteMaxDouble - absoluteMinDouble) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // For a range of 10 to 20, the value 15 gives 0.5; values outside the range give results
        // outside [0, 1], which the normalized setters then clamp.
        return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * Converts a normalized value into screen space.
     * @param value The normalized value.
     * @return The converted value in screen space.
     */
    private float normalizedToX(double value) {
        // Maps [0, 1] onto [padding, width - padding]; with padding 60 and width 400, 0.5 maps to
        // 60 + 0.5 * 280 = 200.
        return (float)(padding + value * (getWidth() - 2 * padding));
    }

    /**
     * Converts screen space x-coordinates into normalized values using available range <code>[padding, width - padding]</code>.
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double xToNormalized(float screenCoord) {
        float width = getWidth();
        // A view no wider than both paddings has no track to map onto, so every x reads as 0.
        if (width <= 2 * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // The result is clamped, so touches in the padding or beyond the view pin to 0 or 1.
            // With padding 60 and width 400, x = 200 gives 0.5.
            final double result = (screenCoord - padding) / (width - 2 * padding);
            return Math.min(NORMALIZED_MAX, Math.max(NORMALIZED_MIN, result));
        }
    }

    /**
     * Gets the Thumb whose normalized value is closest to the given x-coordinate.
     * @param touchX The x-coordinate in screen space.
     * @return The closest thumb.
     */
    private final Thumb getClosestThumb(float touchX)
    {
        double norm = xToNormalized(touchX);
        
    	// Ties go to MAX, so when both thumbs sit at the same value MAX is chosen.
    	final Thumb result = Math.abs(norm - normalizedMin) < 
    			Math.abs(norm - normalizedMax) ? Thumb.MIN : Thumb.MAX;
    	return result;
    }

    /**
     * thumb type enumeration.
     */
    private enum Thumb {
        MIN, MAX
    }
    
    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType of(E number) {
            if (number instanceof Long) {
                return LONG;
            } else if (number instanceof Double) {
                return DOUBLE;
            } else if (number instanceof Integer) {
                return INTEGER;
            } else if (number instanceof Float) {
                return FLOAT;
            } else if (number instanceof Short) {
                return SHORT;
            } else if (number instanceof Byte) {
                return BYTE;
            } else if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            } else {
                // Any type other than the seven listed is rejected here, during construction.
                throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
            }
        }

        public Number convert(double number) {
            switch (this) {
                case LONG: return (long)number;
                case DOUBLE: return number;
                case INTEGER: return (int)number;
                case FLOAT: return (float)number;
                case SHORT: return (short)number;
                case BYTE: return (byte)number;
                case BIG_DECIMAL: return BigDecimal.valueOf(number);
                default: break;
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
    // ********************************** getter / setter    
    public String getMinThumbText() {
        return minThumbText;
    }

    public void setMinThumbText(String minThumbText) {
        this.minThumbText = minThumbText;
    }
    public String getMaxThumbText() {
        return maxThumbText;
    }

    public void setMaxThumbText(String maxThumbText) {
        this.maxThumbText = maxThumbText;
    }

	public void setShowThumbsText(boolean showThumbsText) {
		this.showThumbsText = showThumbsText;
	}

	public int getThumbTextColor() {
		return thumbTextColor;
	}

	public void setThumbTextColor(int thumbTextColor) {
		this.thumbTextColor = thumbTextColor;
	}

	public int getThumbTextSize() {
		return thumbTextSize;
	}

	public void setThumbTextSize(int thumbTextSize) {
		this.thumbTextSize = thumbTextSize;
	}
}
