/*
 * Turns each avatar request into its own named background thread running AvatarRequestRunnable.
 * Requests that arrive while the fragment is not added or is detached are dropped.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

final class AvatarRequestStarter implements ActionListener {

	/**
	 * Shared with the runnables, which check its state again before working.
	 */
	final MyStoriesFragment fragment;

	AvatarRequestStarter(MyStoriesFragment frag) {
		fragment = frag;
	}

	// Handles retrieving the avatar images for stories and starts another
	// thread to do so.
	@Override
	public final void onActionSelected(String value, final String ID,
			final View view, final ImageType type,
			final View[] viewsToHide) {
		if (fragment.isAdded() && !fragment.isDetached()) {
			Thread t = new Thread(new AvatarRequestRunnable(this, ID, type,
					view, value, viewsToHide));
			t.setName("AvatarRequest Thread");
			t.start();
		}
	}
}
