package com.cyrotro.picplaypost.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An easy to use animation builder. Animators added to the builder are collected and
 * played together in one AnimatorSet.
 *
 */
public final class AnimBuilder {
    private AnimatorSet animatorSet;
    private Animator pendingAnimator;
    private Collection<Animator> animators = new  ArrayList();
    private Interpolator nextInterpolator;
    private Interpolator interpolator;

    private AnimBuilder() {
    }

    /**
     * Every caller gets the same builder, so animators from different callers join one set until
     * start() clears it.
     */
    public static AnimBuilder getInstance() {
        return WRAPPER.instance;
    }

    /**
     * Sets the interpolator for the animations of this chain
     *
     * @param interpolator Interpolator for the animation
     * @return The builder
     */
    public AnimBuilder setInterpolator(Interpolator interpolator){
        this.interpolator = interpolator;
        if (pendingAnimator != null)
            pendingAnimator.setInterpolator(interpolator);
        return this;
    }

    public AnimBuilder addAlphaAnimator(long duration, long startDelay, View view, float... values) {
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "Alpha", values);
        alphaAnimator
                .setDuration(duration);
        alphaAnimator
                .setStartDelay(startDelay);
        // A non-null nextInterpolator wins for this animator only and is cleared right after;
        // otherwise the shared interpolator is used.
        alphaAnimator.setInterpolator(nextInterpolator != null ? nextInterpolator : interpolator);
        nextInterpolator = null;
        animators.add(alphaAnimator);
        return this;
    }

    /**
     * Builds the animator set
     *
     * @return The builder
     */
    public AnimBuilder play() {
        return buildAndPlay(null);
    }

    /**
     * Builds the animator set with a listener
     *
     * @param listener The listener
     * @return The builder
     */
    public AnimBuilder playWithListener(AnimatorListenerAdapter listener) {
        return buildAndPlay(listener);
    }

    private AnimBuilder buildAndPlay(AnimatorListenerAdapter listener) {
        animatorSet = new AnimatorSet();
        if (this.pendingAnimator != null){
            animators.add(pendingAnimator);
        }

        animatorSet.playTogether(animators);
        // Per AnimatorSet, a non-null interpolator here replaces the ones set on each child.
        animatorSet.setInterpolator(interpolator);
        if (listener != null)
            animatorSet.addListener(listener);
        return this;
    }

    /**
     * State is reset even when no set was built, so the next chain always starts empty.
     */
    public void start() {
        if (animatorSet != null)
            animatorSet.start();
        animatorSet = null;
        pendingAnimator = null;
        interpolator = null;
        animators = new  ArrayList();
    }

    /**
     * The instance is created when this holder class is first loaded, on the first getInstance
     * call, and class initialization runs only once.
     */
    private static final class WRAPPER {
        final static AnimBuilder instance = new AnimBuilder();
    }
}
