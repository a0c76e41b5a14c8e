/*
 * Applies a loaded bitmap to an ImageView, reaching the owning fragment through the request's
 * listener and acting only while that fragment is added and not detached. The image is set only if
 * the view's tag still equals the tag it was loaded for. After setting it, each companion view
 * passed in is hidden.
 */
package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarDisplayTask implements Runnable {
	private StoryTypeAvatarTask request;
	private final Bitmap bitmap;
	private final View view;
	private final String tag;
	private final View[] views;

	AvatarDisplayTask(StoryTypeAvatarTask request, View view, String tag, Bitmap bitmap, View[] views) {
		this.request = request;
		this.view = view;
		this.tag = tag;
		this.bitmap = bitmap;
		this.views = views;
	}

	@Override
	public final void run() {
		FragmentActivity activity = null;
		try {
			if (this.request.listener.owner.isAdded() && !this.request.listener.owner.isDetached()) {
				activity = this.request.listener.owner.getActivity();
				// Only set the image if the view still shows the item it was requested for
				String keyPresent = (String) this.view.getTag();
				if (this.view != null && keyPresent.equals(this.tag)) {
					((ImageView) this.view).setImageBitmap(this.bitmap);
					// The companion views array may be null when there is nothing to hide.
					if (this.views != null) {
						for (View hideView : this.views) {
							hideView.setVisibility(View.GONE);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged with the activity, which stays null if the failure happened before
			// it was read.
			BookWriterTools.logException(activity, "BW.FragmentStories.mAvatarRequest.avatarRequest.runOnUIThread", e);
		}
	}
}
