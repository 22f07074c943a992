/*
 * Paints the highlight in the switch_thumb_material_dark color at alpha 100 out of 255, after the
 * view's own dispatchDraw, so it covers anything drawn there.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyrotro.picplaypost.R;

/**
 * Draws a translucent highlight rectangle starting at the horizontal center
 *
 */

public class AspectRatioToolTipView extends View {
    public AspectRatioToolTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioToolTipView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int screenWidth = this.getMeasuredWidth();
        int screenHeight = this.getMeasuredHeight();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.switch_thumb_material_dark));
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);

        // The rectangle runs from the center to 100 pixels right of it, and from y 12 to 40. On a
        // view 300 pixels wide, that is x 150 to 250.
        canvas.drawRect(screenWidth/2, 12, (screenWidth/2)+100, 40, paint);

    }

}
