/*
 * Base for touch detectors that keep copies of the previous and current event of a gesture.
 * onTouchEvent routes each event by gestureInProgress, which here only resetState clears, and
 * always returns true. Subclasses call updateVectors to copy a new event and derive timeDelta and
 * both pressures, and resetState to recycle the copies.
 */
package com.cyrotro.picplaypost.ui.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Keeps the previous and current event of a gesture and hands each event to the subclass: to
 * handleActionStart while no gesture is in progress, to handleActionEnd while one is.
 */
public abstract class BaseGestureDetector {
    protected final Context context;
    protected boolean gestureInProgress;

    protected MotionEvent previousEvent;
    protected MotionEvent currentEvent;

    protected float currentPressure;
    protected float previousPressure;
    protected long timeDelta;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (!gestureInProgress) {
            handleActionStart(actionCode, event);
        } else {
            handleActionEnd(actionCode, event);
        }
        return true;
    }

    protected abstract void handleActionStart(int actionCode, MotionEvent event);

    protected abstract void handleActionEnd(int actionCode, MotionEvent event);

    protected void updateVectors(MotionEvent curr) {
        final MotionEvent prev = previousEvent;

        // The old copy is recycled before a new one is obtained, because the framework reuses the
        // incoming event after dispatch.
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        currentEvent = MotionEvent.obtain(curr);

        // previousEvent must already hold an event; nothing in this class sets it.
        timeDelta = curr.getEventTime() - prev.getEventTime();

        currentPressure = curr.getPressure(curr.getActionIndex());
        previousPressure = prev.getPressure(prev.getActionIndex());
    }

    protected void resetState() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        gestureInProgress = false;
    }
}
