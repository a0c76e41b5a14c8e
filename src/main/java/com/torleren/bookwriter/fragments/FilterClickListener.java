/*
 * Opens the filter drawer when the filter control is clicked, but only if the fragment is attached
 * and its activity is an ActivityStoriesSearchBase. Otherwise the click does nothing.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityStoriesSearchBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class FilterClickListener implements View.OnClickListener {
    private StoriesFragment fragment;

    FilterClickListener(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onClick(View v) {
        // Kept outside the try so that the catch can log against it. It stays null if
        // getActivity() throws.
        FragmentActivity activity = null;
        // Clicks do nothing unless fragment.isAdded() is true and fragment.isDetached() is false.
        if (fragment.isAdded() && ! fragment.isDetached()) {
            try {
                activity = fragment.getActivity();
                // instanceof is false for null, so a missing activity is skipped rather than cast.
                if (activity instanceof ActivityStoriesSearchBase) {
                    ((ActivityStoriesSearchBase) activity).showFilterDrawer();
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity,
                        "BW.FragmentStories.mOnFilterClickListener.onClick",
                        e);
            }
        }
    }
}
