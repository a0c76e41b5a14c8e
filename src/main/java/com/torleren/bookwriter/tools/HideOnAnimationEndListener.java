/*
 * Sets a view to GONE when an animation ends, so after sliding or fading out the view also stops
 * taking layout space and touches.
 */
package com.torleren.bookwriter.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideOnAnimationEndListener extends AnimatorListenerAdapter
{
	private final View view;

	HideOnAnimationEndListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		view.setVisibility(View.GONE);
	}
}
