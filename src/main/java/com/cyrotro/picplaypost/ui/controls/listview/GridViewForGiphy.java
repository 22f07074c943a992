package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid of online media (Giphy results, the feed): a BouncyGridView whose cells get their size
 * from the adapter's layout params.
 */
public class GridViewForGiphy extends BouncyGridView {

    public GridViewForGiphy(Context context) {
        super(context);
    }

    public GridViewForGiphy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewForGiphy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
