/*
 * Ignores taps until a story is loaded and the fragment is attached. It then asks the host
 * activity to refresh its content when that host is an ActivityStoryBase. Any other host gets no
 * action.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityStoryBase;

final class UserProfileClickListener implements View.OnClickListener {
    private StoryFragment fragment;

    UserProfileClickListener(StoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.story == null) return;

        Activity activity = null;
        try {
            if (!fragment.isAdded() || fragment.isDetached()) return;

            activity = fragment.getActivity();

            if (activity instanceof ActivityStoryBase) {
                ((ActivityStoryBase) activity).refreshContent();
            }

        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "FragmentStory.loadUserProfile", ex);
        }
    }
}
