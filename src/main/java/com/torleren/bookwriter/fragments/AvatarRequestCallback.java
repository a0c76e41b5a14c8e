/*
 * Receives avatar requests from the story list and loads each one on a new background thread
 * through BitmapLoadTask, passing itself along with the URL, image type, target view, user id and
 * action views.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

final class AvatarRequestCallback implements ActionListener {
	final NominateBOTWFragment nominateFragment;
	
	AvatarRequestCallback(NominateBOTWFragment fragment) {
		nominateFragment = fragment;
	}
	
	@Override
	public final void onActionSelected(String userId, String avatarUrl, View actor, ImageType type, View[] actions) {
		// Requests that arrive after the fragment has left its activity are dropped, and no thread
		// is started.
		if(this.nominateFragment.isAdded() && !this.nominateFragment.isDetached()) {
			// Load the requested avatar on a background thread
			Thread thread = new Thread(new BitmapLoadTask(this, avatarUrl, type, actor, userId, actions));
			thread.setName("AvatarRequest Thread");
			thread.start();
		}
	}
}
