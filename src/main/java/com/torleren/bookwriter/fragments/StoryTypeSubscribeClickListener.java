/*
 * Click handler for a story's subscribe button. The tagged story's isPrivate flag decides whether
 * it goes to StoryTypeFragment.unsubscribeStory or subscribeStory, and both take the owner itself.
 * The activity is read only so the log call has a context, and nothing runs once the fragment is
 * detached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Toggles the subscription of the story held in the clicked view's tag.
 */
final class StoryTypeSubscribeClickListener implements OnClickListener {
	private StoryTypeFragment owner;

	StoryTypeSubscribeClickListener(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		try {
			if (this.owner.isAdded() && !this.owner.isDetached()) {
				activity = this.owner.getActivity();
				Story story = (Story) v.getTag();
				// A story with isPrivate set is unsubscribed and any other is subscribed; a
				// non-Story tag is only logged.
				if (story.isPrivate) {
					StoryTypeFragment.unsubscribeStory(this.owner, story);
				} else {
					StoryTypeFragment.subscribeStory(this.owner, story);
				}
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentStories.mOnSubscribeClickListener.onClick", e);
		}
	}
}
