/*
 * Loads a Picasso bitmap into an ImageView and then animates a color matrix filter on it over 1500
 * ms. Only onBitmapLoaded does any work; the failure and prepare callbacks are empty.
 */
package com.cyrotro.picplaypost.ui.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AnimatedTarget implements Target {
    private ImageView imageView;
    private Context context;

    public AnimatedTarget(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping the bitmap in a BitmapDrawable gives a drawable whose color filter can be
        // replaced on each frame.
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        imageView.setImageDrawable(drawable);

        AlphaSatColorMatrixEvaluator startValues = new AlphaSatColorMatrixEvaluator();
        final AnimateColorMatrixColorFilter filter
                = new AnimateColorMatrixColorFilter(startValues.getColorMatrix());
        // Applying the filter before the animator starts means the first frame is already drawn
        // with the starting matrix.
        drawable.setColorFilter(filter.getColorFilter());

        // With one target value, ObjectAnimator reads the start matrix through the filter's
        // colorMatrix getter and writes each evaluated matrix through its setter; startValues is
        // both the evaluator and the source of the end value.
        final ObjectAnimator objectAnimator =
                ObjectAnimator.ofObject(filter,
                        "colorMatrix",
                        startValues,
                        startValues.getColorMatrix());

        // Each frame hands the drawable the filter's current ColorFilter, so every new matrix
        // reaches the drawn image.
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                drawable.setColorFilter(filter.getColorFilter());
            }
        });

        objectAnimator.setDuration(1500);
        objectAnimator.start();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
