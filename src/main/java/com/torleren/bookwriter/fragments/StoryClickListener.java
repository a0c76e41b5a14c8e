/*
 * Shows a story overview on click. The story comes from the clicked view or from the fragment's
 * book of the week. The code then checks whether the story is already in the saved list and passes
 * both to AuthorStoriesSizeListener.showOverview, with the fragment's loaders, listeners and
 * callbacks.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class StoryClickListener implements View.OnClickListener {
    private ExploreFragment fragment;

    StoryClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        Story story = null;
        if (fragment.isAdded() && !fragment.isDetached()) {
            try {
                activity = fragment.getActivity();
                // A view with no R.id.subscribe child falls back to the book-of-the-week story;
                // otherwise the Story is read from that child's tag.
                if (v.findViewById(R.id.subscribe) == null) {
                    if (fragment.bookOfTheWeek != null) {
                        story = fragment.bookOfTheWeek.story;
                    }
                }
                else {
                    story = (Story) v.findViewById(R.id.subscribe).getTag();
                }
                // If no story is found, for example because no book of the week is loaded yet, the
                // click does nothing.
                if (story != null) {
                    boolean subscribed = false;
                    // With no saved list, the story counts as not subscribed.
                    if (fragment.savedStories != null) {
                        subscribed = ExploreFragment.isStoryInList(fragment.savedStories, story);
                    }
                    AuthorStoriesSizeListener.showOverview(activity, story, subscribed, fragment.coverImageLoader, fragment.userClickListener, fragment.callbacks, fragment.ratingClickListener);
                }
            }
            catch (Exception e) {
                BookWriterTools.logException(activity, "BW.FragmentExplore.mOnStoryClickListener.onClick", e);
            }
        }
    }
}
