/*
 * Extends HorizontalScrollView only to pass each change of scroll position to one optional
 * listener, after the base class has handled it.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells one listener each time its content scrolls.
 */
public class BouncyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Receives the view itself, so one listener can tell apart several strips, plus the new and
     * old offsets in pixels.
     */
    public interface ScrollViewListener {
        void onScrollChanged(BouncyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public BouncyHorizontalScrollView(Context context) {
        super(context);
    }

    public BouncyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BouncyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the listener; null stops the notifications.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base call runs first so the view's own scroll state is current when the listener
        // reads it.
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
