/*
 * Click handler for an author name. It reads a tag of user id and name and hands both to
 * StoryTypeFragment.loadUserProfile. Clicks after the fragment is detached do nothing, and
 * exceptions from loading the profile are logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens a user profile from the clicked view's tag.
 */
final class StoryTypeUserClickListener implements OnClickListener {
	private StoryTypeFragment owner;

	StoryTypeUserClickListener(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		if (this.owner.isAdded() && !this.owner.isDetached()) {
			try {
				activity = this.owner.getActivity();
				// The tag must be a String array of userId then userName. Any other tag, or a
				// shorter array, is ignored.
				if (v.getTag() instanceof String[]) {
					String[] userInfo = (String[]) v.getTag();
					if (userInfo.length > 1) {
						// Elements after the second are ignored.
						String userId = userInfo[0];
						String userName = userInfo[1];
						StoryTypeFragment.loadUserProfile(this.owner, userId, userName);
					}
				}
			} catch (Exception e) {
				BookWriterTools.logException(activity, "BW.FragmentStories.mOnUserClickListener.onClick", e);
			}
		}
	}

}
