/*
 * Detects a two-finger rotation and reports its angle to an OnRotateGestureListener.
 * handleActionStart begins the gesture when a second finger lands, unless either finger is within
 * the edge slop. In that case begin is deferred until a later move finds both fingers clear.
 * handleActionEnd measures each move from the finger vectors computed by TwoFingerGestureDetector,
 * ends the gesture on pointer up or cancel, and resets state.
 */
package com.cyrotro.picplaypost.ui.gestures;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {

    /* Private members */
    private final OnRotateGestureListener listener;
    /**
     * This is true while a finger is within the edge slop. While true, onRotateBegin is deferred
     * and onRotateEnd is skipped.
     */
    private boolean rotating;
    /**
     * Subtracts the current angle of the finger 0 to finger 1 vector from the angle of the vector
     * in previousEvent, then converts to degrees. Example: a start of (100,0) at 0° and a current
     * of (0,100) at 90° return -90. The result is not wrapped, so it can lie anywhere in (-360,
     * 360).
     */
    public float getRotationDegrees() {
        return (float) ((Math.atan2(startVectorY, startVectorX) -
                Math.atan2(currentVectorY, currentVectorX)) *180.0/Math.PI);
    }

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleActionStart(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger down

                // At least the second finger is on screen now
                resetState();
                // previousEvent is a copy, so it stays valid after the system recycles the event.
                // It serves as the reference pose for later angle measurements.
                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                updateVectors(event);
                rotating = isNearEdge(event);
                if (!rotating) {
                    gestureInProgress = listener.onRotateBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A finger was near the edge, check again
                if (rotating) {
                    rotating = isNearEdge(event);
                    if (!rotating) {
                        gestureInProgress = listener.onRotateBegin(this);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                boolean wasRotating = rotating;
                break;
        }
    }

    @Override
    protected void handleActionEnd(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Only accept the event if our relative pressure is within
                // a certain limit. This can help filter shaky data as a
                // finger is lifted.
                updateVectors(event);
                // A move counts only if pressure keeps over 67% of its previous value. For
                // example, a drop from 1.0 to 0.6 gives a ratio of 0.6 and is skipped.
                if (currentPressure / previousPressure > 0.67f) {
                    // previousEvent advances only when the listener returns true.
                    // SimpleOnRotateGestureListener returns false, so with it the angle is
                    // measured from the gesture's start.
                    if (listener.onRotate(this)) {
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!rotating) {
                    listener.onRotateEnd(this);
                }
                resetState();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                updateVectors(event);
                if (!rotating) {
                    listener.onRotateEnd(this);
                }
                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        rotating = false;
    }

    /**
     * Default implementation: it accepts the begin and never consumes a rotate, so angles stay
     * relative to the first pose.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        /** {@inheritDoc} */
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        /** {@inheritDoc} */
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        /** {@inheritDoc} */
        public void onRotateEnd(RotateGestureDetector detector) {
        }

    }

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);
        boolean onRotate(RotateGestureDetector detector);
        void onRotateEnd(RotateGestureDetector detector);
    }
}
