/*
 * Runs on a background thread to fetch one story's avatar bitmap. It reads the local image cache
 * by ID first and falls back to WebInterface.loadImage, caching any downloaded bitmap. It then
 * posts an AvatarDisplayRunnable to the activity's UI thread with the view, tag value and views to
 * hide. Nothing runs if the starter's fragment is no longer added or is detached.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;

// This thread handles retrieving the avatar images for stories.
final class AvatarRequestRunnable implements Runnable {

	private final String ID;
	private final ImageType type;
	private final View view;
	private final String value;
	private final View[] viewsToHide;
	/**
	 * Package-visible so AvatarDisplayRunnable can reach the fragment through it.
	 */
	final AvatarRequestStarter parent;

	AvatarRequestRunnable(AvatarRequestStarter par, final String id,
			final ImageType t, final View v, final String val,
			final View[] toHide) {
		parent = par;
		ID = id;
		type = t;
		view = v;
		value = val;
		viewsToHide = toHide;
	}

	@Override
	public final void run() {
		if (parent.fragment.isAdded() && !parent.fragment.isDetached()) {
			Activity a = parent.fragment.getActivity();
			try {
				// first check the cache
				Bitmap avatar = BookWriterTools.getCachedImage((Context) a, ID);
				if (avatar == null) {
					// then try the internet
					avatar = WebInterface.loadImage(ID, type);
					if (avatar != null) {
						BookWriterTools.cacheImage(a, ID, avatar);
					}
				}
				// A null bitmap from both cache and server leaves the view unchanged, and any
				// failure is swallowed by the catch below.
				if (avatar != null) {
					a.runOnUiThread(new AvatarDisplayRunnable(this, view,
							value, avatar, viewsToHide));
				}
			} catch (Exception e) {
				// avatar failures are ignored
			}
		}
	}
}
