/*
 * Toggles the subscription of the story behind a tapped subscribe button on the explore screen. It
 * calls the fragment's own unsubscribeStory or subscribeStory method while the fragment is
 * attached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Handles a subscribe button whose tag holds the Story.
 */
final class ExploreSubscribeClickListener implements View.OnClickListener {
    private ExploreFragment fragment;

    ExploreSubscribeClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // The tag is read at click time, so the Story used is whichever object was last
                // set on this button.
                Story story = (Story) v.getTag();
                // The choice depends only on story.isPrivate, not on whether the story is already
                // on the bookshelf.
                if (story.isPrivate) {
                    fragment.unsubscribeStory(story);
                }
                else {
                    // Both calls are instance methods, unlike the static helpers
                    // FragmentAuthorStories uses for the same toggle.
                    fragment.subscribeStory(story);
                }
            }
        }
        catch (Exception e) {
            // A missing or non-Story tag throws, and the exception is logged here.
            BookWriterTools.logException(activity, "BW.FragmentExplore.mOnSubscribeClickListener.onClick", e);
        }
    }
}
