/*
 * A media item for stitching that toggles between a normal and a selected border on a long press.
 * Each touch event goes to a GestureDetectorCompat that has this view as its listener, and the
 * detector calls onLongPress. The other gesture callbacks do nothing and return false, so the long
 * press is the only gesture this view handles.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.R;

public class ItemMediaPickerForStitching extends RelativeLayout implements GestureDetector.OnGestureListener {
    
    /**
     * Holds the border drawable chosen by the last toggle; init starts it at the normal border, so
     * the first long press picks the selected one.
     */
    private int backgroundResId;
    
    private GestureDetectorCompat gestureDetector;
    
    public ItemMediaPickerForStitching(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ItemMediaPickerForStitching(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        
        // In the layout editor's preview the detector is not created, so onTouchEvent depends on
        // init having run outside edit mode.
        if(isInEditMode()) return;
        
        // GestureDetector used to detect long presses on this item
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        
        backgroundResId = R.drawable.border_item_media_picker_for_stitching;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // The detector sees every event, but its result is ignored; whether the event is consumed
        // is left to the superclass.
        gestureDetector.onTouchEvent(event);
        
        return super.onTouchEvent(event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        
        // Flips between the two border drawables and applies the result, so each long press
        // reverses the previous one.
        backgroundResId = (backgroundResId == R.drawable.border_item_media_picker_for_stitching) ? R.drawable.border_item_media_picker_for_stitching_selected : R.drawable.border_item_media_picker_for_stitching;
        this.setBackgroundResource(backgroundResId);
    }
    
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }
}
