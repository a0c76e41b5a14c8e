/*
 * Receives avatar requests from list rows and, while the owning fragment is added and not
 * detached, hands each one to a StoryTypeAvatarTask on a new background thread. The task reaches
 * the fragment again through this listener's owner field.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

/**
 * Starts avatar loads for list rows.
 */
final class StoryTypeAvatarListener implements ActionListener {
	final StoryTypeFragment owner;

	StoryTypeAvatarListener(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onActionSelected(String tag, String avatarId, View emptyView, ImageType imageType, View[] viewsToHide) {
		if (this.owner.isAdded() && !this.owner.isDetached()) {
			// Every call starts a new thread; concurrent or repeated requests for one image are
			// not merged.
			Thread requestThread = new Thread(new StoryTypeAvatarTask(this, avatarId, imageType, emptyView, tag, viewsToHide));
			requestThread.setName("AvatarRequest Thread");
			requestThread.start();
		}
	}

}
