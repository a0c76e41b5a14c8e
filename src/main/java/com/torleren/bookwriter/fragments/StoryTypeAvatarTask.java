/*
 * Loads one row avatar off the UI thread. It looks up the image cache by key, downloads on a miss
 * and caches a non-null result, then posts an AvatarDisplayTask to the UI thread with the target
 * view, tag, bitmap and views. The fragment is reached through the listener's owner. Any exception
 * ends the load silently, so a failed request leaves the row as it was.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;

/**
 * Worker-thread part of an avatar load that fetches the image, then hands it to the UI thread.
 */
final class StoryTypeAvatarTask implements Runnable {

	final StoryTypeAvatarListener listener;
	private final String avatarKey;
	private final ImageType imageType;
	private final View target;
	private final String tag;
	private final View[] views;

	StoryTypeAvatarTask(StoryTypeAvatarListener listener, String avatarKey, ImageType imageType, View target, String tag, View[] views) {
		this.listener = listener;
		this.avatarKey = avatarKey;
		this.imageType = imageType;
		this.target = target;
		this.tag = tag;
		this.views = views;
	}

	@Override
	public final void run() {
		// This is checked once before the download. AvatarDisplayTask checks again because the
		// fragment may detach meanwhile.
		if (listener.owner.isAdded() && !listener.owner.isDetached()) {
			Activity activity = listener.owner.getActivity();
			try {
				// Use the cached image if present, otherwise download and cache it
				Bitmap img = BookWriterTools.getCachedImage(activity, avatarKey);
				if (img == null) {
					// The cache lookup above uses only the key, so one key maps to one cached
					// image whatever imageType was used to download it.
					img = WebInterface.loadImage(avatarKey, imageType);
					// A null download is neither cached nor displayed.
					if (img != null) {
						BookWriterTools.cacheImage(activity, avatarKey, img);
					}
				}
				if (img != null) {
					// Views may only be touched on the UI thread.
					activity.runOnUiThread(new AvatarDisplayTask(this, target, tag, img, views));
				}
			} catch (Exception e) {
			}
		}
	}
}
