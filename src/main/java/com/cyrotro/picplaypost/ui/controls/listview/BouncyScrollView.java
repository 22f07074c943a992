package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that lets its content be pulled a little past either end and springs back, like
 * BouncyGridView.
 */
public class BouncyScrollView extends ScrollView {

    /** How far, in dp, the content may travel past an end. */
    private static final int MAX_OVERSCROLL_DP = 40;

    private int maxOverscroll;

    public BouncyScrollView(Context context) {
        super(context);
        init();
    }

    public BouncyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BouncyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxOverscroll = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only a drag may pull past the end; a fling stops at the edge as before.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, isTouchEvent ? maxOverscroll : maxOverScrollY, isTouchEvent);
    }
}
