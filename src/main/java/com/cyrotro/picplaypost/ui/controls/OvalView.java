/*
 * A custom view that fills its background with a color resource and draws a filled, anti-aliased
 * circle at its center. When a drawable resource has been set, it draws that bitmap centered over
 * the circle. Setters return the view so configuration can be chained. Each finger lift pushes the
 * view itself into an optional PublishSubject.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rx.subjects.PublishSubject;

public class OvalView extends View {
    private final Paint paint = new Paint();
    private int bitmapResId = -1;
    private PublishSubject<View> touchSubject;

    public OvalView(Context context) {
        super(context);
        init(context);
    }

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OvalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor preview, the background and paint setup are skipped, so the preview
        // draws with Paint defaults.
        if (isInEditMode()) return;
        setBackgroundColor(ContextCompat.getColor(context, 2131034277));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public OvalView setTouchSubject(PublishSubject<View> touchSubject) {
        this.touchSubject = touchSubject;
        return this;
    }

    public OvalView setPaintColor(@ColorRes int colorId) {
        paint.setColor(ContextCompat.getColor(getContext(), colorId));
        return this;
    }

    public OvalView setViewId(@IdRes int id) {
        this.setId(id);
        return this;
    }

    public OvalView setBitmapResource(@DrawableRes int resId) {
        // Also switches the circle's paint to a fixed color resource, so a later setPaintColor
        // call overrides it.
        paint.setColor(ContextCompat.getColor(getContext(), 2131034317));
        bitmapResId = resId;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The resource is decoded on every draw. The default of -1, or any id of zero or less,
        // means no bitmap.
        Bitmap bitmap = bitmapResId > 0 ? BitmapFactory.decodeResource(getResources(), bitmapResId) : null;
        int bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
        int bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // With a bitmap, the radius equals its width, so the circle spans twice the bitmap. For
        // example, a 48x48 bitmap in a 200x100 view gives a circle of radius 48 at (100, 50) and
        // puts the bitmap's top-left at (76, 26). Without a bitmap the radius is 40 pixels.
        int circleRadius = bitmap != null ? bitmapWidth : 40;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius, paint);
        if (bitmapResId > 0 && bitmap != null) {
            canvas.drawBitmap(bitmap, (viewWidth / 2) - (bitmapWidth / 2), (viewHeight / 2) - (bitmapHeight / 2), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true for every event claims the gesture at ACTION_DOWN, which Android requires
        // before the later ACTION_UP is delivered here. The subject fires on any lift, even one
        // outside the view's bounds.
        int actionPerformed = e.getActionMasked();
        if (actionPerformed == MotionEvent.ACTION_UP && touchSubject != null) touchSubject.onNext(this);
        return true;
    }
}
