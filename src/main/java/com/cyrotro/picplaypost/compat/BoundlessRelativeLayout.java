/*
 * A RelativeLayout whose onMeasure passes 0 for both specs, which MeasureSpec reads as UNSPECIFIED
 * with size 0.
 */
package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BoundlessRelativeLayout extends RelativeLayout {

    public BoundlessRelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With unspecified specs, RelativeLayout sizes itself from its children, unbounded by the
        // parent.
        super.onMeasure(0, 0);
    }
}
