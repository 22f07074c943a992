package com.cyrotro.picplaypost.ui.anim;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * The target of an ObjectAnimator on the "colorMatrix" property: each animated matrix becomes a
 * new ColorMatrixColorFilter, which callers set on their drawable.
 */
public class AnimateColorMatrixColorFilter {
    private ColorMatrixColorFilter filter;
    private ColorMatrix matrix;

    public AnimateColorMatrixColorFilter(ColorMatrix matrix) {
        setColorMatrix(matrix);
    }

    public ColorFilter getColorFilter() {
        return filter;
    }

    public void setColorMatrix(ColorMatrix matrix) {
        this.matrix = matrix;
        filter = new ColorMatrixColorFilter(matrix);
    }

    public ColorMatrix getColorMatrix() {
        return matrix;
    }
}
