/*
 * Base for detectors that follow two fingers. updateVectors turns the previous and current events
 * into vectors from pointer 0 to pointer 1, which subclasses compare, for example as an angle.
 * isNearEdge tests both fingers in screen coordinates against the display size inset by the system
 * edge slop. Subclasses supply the start and end handlers.
 */
package com.cyrotro.picplaypost.ui.gestures;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Base class for gesture detectors that care about the arrangement
 * of two fingers.
 */
public abstract class TwoFingerGestureDetector extends BaseGestureDetector {
    /**
     * This is the touch edge slop from ViewConfiguration, already scaled to pixels for the screen
     * density.
     */
    private final float edgeSlop;
    private float rightEdge;
    private float bottomEdge;
    protected float startVectorX;
    protected float startVectorY;
    protected float currentVectorX;
    protected float currentVectorY;
    private float anchorX;
    private float anchorY;

    @SuppressWarnings("deprecation")
    public TwoFingerGestureDetector(Context context) {
        super(context);

        ViewConfiguration config = ViewConfiguration.get(context);
        edgeSlop = config.getScaledEdgeSlop();
    }

    @Override
    protected void updateVectors(MotionEvent event) {
        super.updateVectors(event);
        final MotionEvent prev = this.previousEvent;
        anchorX = -1;
        anchorY = -1;
        // Previous
        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);
        final float px1 = prev.getX(1);
        final float py1 = prev.getY(1);
        startVectorX = px1 - px0;
        startVectorY = py1 - py0;

        // Current
        final float cx0 = event.getX(0);
        final float cy0 = event.getY(0);
        final float cx1 = event.getX(1);
        final float cy1 = event.getY(1);
        currentVectorX = cx1 - cx0;
        currentVectorY = cy1 - cy0;
    }

    /**
     * Converts a pointer's view-local x to screen x by adding the raw-to-local offset of pointer
     * 0. Example: rawX 150 and getX 50 give an offset of 100, so a pointer at x 300 maps to 400. A
     * missing pointer yields 0.
     */
    protected static float getSafeX(MotionEvent event, int pointerIndex) {
        float xCorrected = event.getRawX() - event.getX();
        if (pointerIndex < event.getPointerCount())
            return event.getX(pointerIndex) + xCorrected;
        else
            return 0f;
    }

    /**
     * The same conversion as getSafeX, applied to y.
     */
    protected static float getSafeY(MotionEvent event, int pointerIndex) {
        float yCorrected = event.getRawY() - event.getY();
        if (pointerIndex < event.getPointerCount())
            return event.getY(pointerIndex) + yCorrected;
        else
            return 0f;
    }

    // Whether either finger is near the screen edge
    protected boolean isNearEdge(MotionEvent event) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        rightEdge = metrics.widthPixels -  edgeSlop;
        bottomEdge = metrics.heightPixels - edgeSlop;
        final float edgeSlop = this.edgeSlop;
        final float rightSlop = rightEdge;
        final float bottomSlop = bottomEdge;

        final float firstX = event.getRawX();
        final float firstY = event.getRawY();
        final float secondX = getSafeX(event, 1);
        final float secondY = getSafeY(event, 1);
        final boolean firstInEdge = firstX < edgeSlop || firstY < edgeSlop
                || firstX > rightSlop || firstY > bottomSlop;
        final boolean secondInEdge = secondX < edgeSlop || secondY < edgeSlop
                || secondX > rightSlop || secondY > bottomSlop;
        // Together these three returns amount to firstInEdge || secondInEdge.
        if (firstInEdge && secondInEdge) return true;
        if (firstInEdge) return true;
        return secondInEdge;
    }

    @Override
    protected abstract void handleActionStart(int action, MotionEvent event);

    @Override
    protected abstract void handleActionEnd(int action, MotionEvent event);

}
