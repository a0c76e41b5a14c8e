/*
 * Handles a click on an author's story item, but only while the owning fragment is added and not
 * detached. It reads the Story from the clicked view's tag and checks whether the local database
 * already holds that story. It passes that flag, with the owner's listeners and callbacks, to
 * AuthorStoriesSizeListener.showOverview, and logs any failure instead of throwing.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AuthorStoryClickListener implements OnClickListener {
    private FragmentAuthorStories owner;

    AuthorStoryClickListener(FragmentAuthorStories owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        if (this.owner.isAdded() && !this.owner.isDetached()) {
            try {
                activity = this.owner.getActivity();
                // The view's tag must hold a Story; any other type throws a ClassCastException,
                // which the catch below logs.
                Story story = (Story) v.getTag();
                AuthorStoriesSizeListener.showOverview(activity, story, BookDatabaseHelper.getInstance(activity).getStory(story.storyId) != null, this.owner.storyMenuListener, this.owner.onMoreClickListener, this.owner.callbacks, this.owner.onDownloadClickListener);
            } catch (Exception e) {
                BookWriterTools.logException(activity, "BW.FragmentAuthorStories.mOnStoryClickListener.onClick", e);
            }
        }
    }
}
