/*
 * Click handler for a story row. It takes the Story from the view's tag and passes it to
 * AuthorStoriesSizeListener.showOverview, together with four listeners read from the owner, so the
 * overview's actions lead back into this fragment. Clicks after the fragment is detached do
 * nothing, and a tag that is not a Story throws ClassCastException, which is only logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens the overview of the story stored in the clicked view's tag.
 */
final class StoryTypeStoryClickListener implements OnClickListener {
    private StoryTypeFragment owner;

    StoryTypeStoryClickListener(StoryTypeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        if (this.owner.isAdded() && !this.owner.isDetached()) {
            try {
                activity = this.owner.getActivity();
                Story story = (Story) v.getTag();
                // The third argument is always false here. AuthorStoryClickListener passes whether
                // the story is stored locally.
                AuthorStoriesSizeListener.showOverview(activity, story, false, this.owner.avatarRequestListener, this.owner.storyClickListener, this.owner.listener, this.owner.unsubscribeListener);
            } catch (Exception e) {
                BookWriterTools.logException(activity, "BW.FragmentStories.mOnStoryClickListener.onClick", e);
            }
        }
    }
}
