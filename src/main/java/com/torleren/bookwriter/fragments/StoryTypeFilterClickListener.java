/*
 * Click handler for the filters button. It asks the host activity to show its filter drawer, but
 * only while the owning fragment is added and not detached. Exceptions from the activity call are
 * logged with the activity and do not reach the click dispatch.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.activities.ActivityStoriesBase;
import com.torleren.bookwriter.activities.ActivityStoriesSearchBase;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens the filter drawer of the host activity.
 */
final class StoryTypeFilterClickListener implements OnClickListener {
    private StoryTypeFragment owner;

    StoryTypeFilterClickListener(StoryTypeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Declared outside the try so the catch can pass whatever activity was obtained to
        // logException, or null if the failure came first.
        FragmentActivity activity = null;
        if (this.owner.isAdded() && !this.owner.isDetached()) {
            try {
                activity = this.owner.getActivity();
                // Each activity base type declares showFilterDrawer separately, so each is cast on
                // its own. Any other host activity gets no drawer and no error.
                if (activity instanceof ActivityStoriesBase) {
                    ((ActivityStoriesBase) activity).showFilterDrawer();
                } else if (activity instanceof ActivityStoriesSearchBase) {
                    ((ActivityStoriesSearchBase) activity).showFilterDrawer();
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity, "BW.FragmentStories.mOnFilterClickListener.onClick", e);
            }
        }
    }
}
