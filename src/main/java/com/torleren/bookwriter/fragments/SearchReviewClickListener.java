/*
 * Handles taps on a story's reviews control in StoriesFragment by passing the tagged Story's
 * storyId to showReviews on the fragment's listener.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Asks the fragment's listener to show reviews for the Story stored in the tapped view's tag.
 */
final class SearchReviewClickListener implements View.OnClickListener {
    private StoriesFragment fragment;

    SearchReviewClickListener(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            // A detached fragment ignores the tap and leaves activity null for logging.
            if (fragment.isAdded() && ! fragment.isDetached()) {
                activity = fragment.getActivity();
                // A tag of another type is caught and logged; a null tag fails with
                // NullPointerException on storyId and is logged the same way.
                Story story = (Story) v.getTag();
                // Only the id is passed on, not the Story object itself.
                fragment.listener.showReviews(story.storyId);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentSearch.mReviewListener.onClick", e);
        }
    }
}
