package com.cyrotro.picplaypost.ui.anim;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Fades an image in: over the animation the alpha rises first, then the saturation, so the image
 * appears grey and takes its colours last. The same matrix object is returned on every step.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator {
    private ColorMatrix colorMatrix;
    float[] elements = new float[20];

    public AlphaSatColorMatrixEvaluator() {
        colorMatrix = new ColorMatrix();
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    /** Another name for getColorMatrix. */
    public ColorMatrix getMatrix() {
        return getColorMatrix();
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Alpha reaches full at 2/3 of the animation and saturation at the end.
        float phase = fraction * 3 / 2;
        float alpha = Math.min(phase, 1f);
        float saturation = fraction;

        colorMatrix.setSaturation(saturation);
        System.arraycopy(colorMatrix.getArray(), 0, elements, 0, 20);
        elements[18] = alpha;
        colorMatrix.set(elements);
        return colorMatrix;
    }
}
