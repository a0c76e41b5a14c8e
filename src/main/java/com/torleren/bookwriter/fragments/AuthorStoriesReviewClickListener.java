/*
 * Turns a tap on a story's review area into a request to the owning fragment's callbacks to show
 * reviews for that story, using the Story stored in the view's tag.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Click handler that opens reviews for the Story stored in the clicked layout's tag.
 */
final class AuthorStoriesReviewClickListener implements View.OnClickListener {
    private FragmentAuthorStories fragment;

    AuthorStoriesReviewClickListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    public final void onClick(View buttonLayout) {
        FragmentActivity activity = null;
        try {

            // Clicks while the fragment is not added or is detached do nothing, so getActivity and
            // the callbacks are used only on an attached fragment.
            if (this.fragment.isAdded() && !this.fragment.isDetached()) {
                activity = this.fragment.getActivity();

                // A missing or non-Story tag throws and is only logged.
                Story story = (Story) buttonLayout.getTag();
                this.fragment.callbacks.showReviews(story.storyId);
            }

        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentStories.mReviewListener.onClick", e);
        }
    }
}
