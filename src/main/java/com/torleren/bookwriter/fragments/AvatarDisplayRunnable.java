package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Runs on the UI thread to put a loaded avatar into its view and hide the views shown while
 * loading.
 */
final class AvatarDisplayRunnable implements Runnable {

	private final Bitmap bitmap;
	private final View[] viewsToHide;
	private AvatarRequestRunnable request;
	private final String expectedTag;
	private final View avatarView;
	// The image is only shown if the view's tag still matches the expected
	// tag, since the view may have been reused while the image was loading.

	AvatarDisplayRunnable(AvatarRequestRunnable req,
			final View avatarView, final String expectedTag, final Bitmap bmp,
			final View[] toHide) {
		request = req;
		this.avatarView = avatarView;
		this.expectedTag = expectedTag;
		bitmap = bmp;
		viewsToHide = toHide;
	}

	@Override
	public final void run() {
		FragmentActivity a = null;
		try {
			// The fragment may have detached while the image loaded; then nothing is changed.
			if (request.parent.fragment.isAdded()
					&& !request.parent.fragment.isDetached()) {
				a = request.parent.fragment.getActivity();
				String tag = (String) avatarView.getTag();
				// first check that the tag hasn't changed
				if (avatarView != null && tag.equals(expectedTag)) {
					// set the avatar image
					((ImageView) avatarView).setImageBitmap(bitmap);
					// hide anything that is showing while we are getting the
					// image
					if (viewsToHide != null) {
						for (View v : viewsToHide) {
							v.setVisibility(View.GONE);
						}
					}
				}
			}
		} catch (Exception e) {
			// a is still null if the failure came before getActivity, so the log gets no context.
			BookWriterTools.logException(a,
					"BW.FragmentMyStories.mAvatarRequest.avatarRequest.runOnUIThread",
					e);
		}
	}
}
