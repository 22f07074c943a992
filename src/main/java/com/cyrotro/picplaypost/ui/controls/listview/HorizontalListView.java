/*
 * Keeps one child view per adapter item, rebuilds them all whenever the adapter is set or reports
 * a change, and lays them in a row shifted left by scrollOffset. A GestureDetector fed from
 * dispatchTouchEvent turns drags into scrollTo and taps into item clicks. scrollTo and
 * setSelection only record state and request a layout; onLayout does the placing and clamps the
 * offset to the content width.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's views out side by side, left to right, each as tall as the list,
 * and scrolls them sideways with a drag. A tap on a view calls the item click listener. Used for
 * strips of video thumbnails.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels of content hidden left of the padding; kept between 0 and contentWidth minus the
     * inner width.
     */
    private int scrollOffset;
    private int contentWidth;
    /**
     * Index to bring to the left edge on the next layout, or -1 for none; onLayout consumes it.
     */
    private int pendingSelection = -1;
    private final GestureDetector gestureDetector;

    /**
     * Both kinds of change rebuild every child from scratch, taking whatever getCount returns at
     * that moment.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current x, so a leftward drag raises the
                // offset; e.g. offset 100 and a 30-pixel drag left give scrollTo(130).
                scrollTo(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit in adapter order edge to edge, so the first whose span holds the
                // tap x is the tapped item, and its child index is its adapter position.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached first so its later changes no longer rebuild this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reload();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Positions are checked against the children present now, so a call made before any views
        // exist is ignored.
        if (position >= 0 && position < getChildCount()) {
            pendingSelection = position;
            requestLayout();
        }
    }

    /** Makes a view for every item again. */
    private void reload() {
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed width is kept; otherwise the width is left unbounded so each view takes its
            // natural width, while the height is forced to the inner height.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        contentWidth = 0;
        int selectedLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Summing only the widths before the pending index gives that item's left edge; e.g.
            // widths 80, 80, 120 and index 2 give 160.
            if (i < pendingSelection) {
                selectedLeft += getChildAt(i).getMeasuredWidth();
            }
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        if (pendingSelection >= 0) {
            scrollOffset = selectedLeft;
            pendingSelection = -1;
        }
        // At the largest offset the last item touches the right edge; content narrower than the
        // list gives 0, so it cannot scroll.
        int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        scrollOffset = Math.max(0, Math.min(max, scrollOffset));
        int x = getPaddingLeft() - scrollOffset;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /** Scrolls so that offset pixels of the content lie left of the list, kept within the ends. */
    private void scrollTo(int offset) {
        int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        scrollOffset = Math.max(0, Math.min(max, offset));
        requestLayout();
    }

    /** Every touch reaches the gestures, also one that lands on an item's own button. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event) || handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
