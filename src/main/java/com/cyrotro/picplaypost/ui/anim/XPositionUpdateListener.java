/*
 * Places its view horizontally at the animated value on every frame of a ValueAnimator.
 */
package com.cyrotro.picplaypost.ui.anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/*
* Moves the view horizontally to the animated value
*/

class XPositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    View view;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast fails unless the animator produces Float values, such as one made with ofFloat.
        float valueAnimated = (float) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams= view.getLayoutParams();
        view.setX(valueAnimated);
        view.setLayoutParams(layoutParams);
    }
};
