/*
 * Animation listener that acts only at the end of an animation, leaving the view it was built with
 * hidden.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once its fade-out animation ends; INVISIBLE keeps its layout space.
 */
final class FadeOutListener implements Animation.AnimationListener {
    private View view;

    FadeOutListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The view stays INVISIBLE after the animation, and nothing here makes it visible again.
        this.view.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
