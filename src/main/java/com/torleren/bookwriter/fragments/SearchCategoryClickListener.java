/*
 * Handles taps on category entries in StoriesFragment by reading the category from the view tag
 * and passing it to selectCategory on the fragment's listener.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Forwards a tapped category to the fragment's listener; the tapped view's tag must hold the
 * category as a String.
 */
final class SearchCategoryClickListener implements View.OnClickListener {
    private StoriesFragment fragment;

    SearchCategoryClickListener(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            // Taps on a detached fragment are ignored, and activity stays null for logging.
            if (fragment.isAdded() && ! fragment.isDetached()) {
                activity = fragment.getActivity();
                // A tag that is not a String throws ClassCastException, which is logged instead of
                // crashing the click.
                String category = (String) v.getTag();
                // A null tag is passed on unchanged; a null listener throws and is logged.
                fragment.listener.selectCategory(category);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.mCategoryListener.onClick", e);
        }
    }
}
