/*
 * Click handler that opens the reviews of the story held in the clicked view's tag, through the
 * fragment's callbacks, while the fragment is added and not detached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ReviewClickListener implements View.OnClickListener {
    private ExploreFragment fragment;
    
    ReviewClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // The tag must be a Story; any other tag, or null, throws, and the exception is
                // only logged.
                Story story = (Story) v.getTag();
                fragment.callbacks.showReviews(story.storyId);
            }
        }
        catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.mReviewListener.onClick", e);
        }
    }
}
