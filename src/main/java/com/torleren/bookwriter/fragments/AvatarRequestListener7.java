package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

/**
 * Starts avatar loads for list rows.
 */
final class AvatarRequestListener7 implements ActionListener {
	final StoriesFragment2 owner;

	AvatarRequestListener7(StoriesFragment2 owner) {
		this.owner = owner;
	}

	@Override
	public final void onActionSelected(String tag, String avatarId, View emptyView, ImageType imageType, View[] viewsToHide) {
		if (this.owner.isAdded() && !this.owner.isDetached()) {
			// Every call starts a new thread; concurrent or repeated requests for one image are
			// not merged.
			Thread requestThread = new Thread(new AvatarRequestTask2(this, avatarId, imageType, emptyView, tag, viewsToHide));
			requestThread.setName("AvatarRequest Thread");
			requestThread.start();
		}
	}

}
