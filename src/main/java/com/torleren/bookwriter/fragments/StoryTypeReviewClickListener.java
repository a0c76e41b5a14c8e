/*
 * Click handler for the reviews button in the story list. It reads the Story from the view's tag
 * and passes its storyId to the owner's listener.showReviews. Clicks after the fragment is
 * detached do nothing, and failures are logged with the activity, which is null if it was never
 * read.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Asks the owner's listener to show reviews for the story in the clicked view's tag.
 */
final class StoryTypeReviewClickListener implements OnClickListener {

	private StoryTypeFragment owner;

	StoryTypeReviewClickListener(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		try {
			if (owner.isAdded() && !owner.isDetached()) {
				activity = owner.getActivity();
				// A null or non-Story tag ends in the logged exception.
				Story story = (Story) v.getTag();
				owner.listener.showReviews(story.storyId);
			}
		} catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentStories.mReviewListener.onClick", err);
		}
	}

}
