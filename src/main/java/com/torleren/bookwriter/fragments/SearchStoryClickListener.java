/*
 * Routes taps on story rows in StoriesFragment to the static
 * AuthorStoriesSizeListener.showOverview, with the host activity as context and false as its third
 * argument.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens the overview for the Story stored in the clicked view's tag and passes along the
 * fragment's listeners.
 */
final class SearchStoryClickListener implements View.OnClickListener {

    private StoriesFragment fragment;

    SearchStoryClickListener(StoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity = null;

        // The attachment check sits outside the try, so a tap on a detached fragment returns
        // without logging anything.
        if (fragment.isAdded() && !fragment.isDetached()) {
            try {
                activity = fragment.getActivity();
                // The view tag must hold a Story. Any exception, including a failed cast, is
                // caught and logged.
                AuthorStoriesSizeListener.showOverview(activity, (Story) view.getTag(), false,
                        fragment.storyActionListener, fragment.tagClickListener, fragment.listener,
                        fragment.searchClickListener);
            } catch (Exception ex) {
                BookWriterTools.logException(activity,
                        "BW.FragmentStories.mOnStoryClickListener.onClick", ex);
            }
        }
    }
}
