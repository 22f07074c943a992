// Stand-in for com.chauthai.overscroll (overscroll-bouncy is not served by any registry): only the
// members this app uses. A plain RecyclerView without the bounce effect.
package com.chauthai.overscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RecyclerViewBouncy extends RecyclerView {
    public RecyclerViewBouncy(Context context) {
        super(context);
    }

    public RecyclerViewBouncy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewBouncy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
