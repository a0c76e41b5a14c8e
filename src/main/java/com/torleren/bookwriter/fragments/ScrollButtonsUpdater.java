/*
 * Runnable that StoriesScrollListener posts to the UI thread on each scroll event. It reads the
 * list's first visible position and the top offset of its first child, and shows the filters
 * button only while the list sits exactly at its top. Any exception is logged with the activity,
 * which stays null if the fragment was not attached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ScrollButtonsUpdater implements Runnable {

    private StoriesFragment fragment;

    ScrollButtonsUpdater(StoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FragmentActivity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();

                int firstVisible = fragment.listView.getFirstVisiblePosition();
                View v = fragment.listView.getChildAt(0);
                int lastTop = (v == null) ? 0 : v.getTop();

                // Both values must be zero to show the button: with row 0 visible but scrolled up
                // 10 px, the top is -10 and the button is hidden.
                if (firstVisible != 0 || lastTop != 0) {
                    fragment.filtersButton.setVisibility(View.INVISIBLE);
                } else {
                    fragment.filtersButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.showScrollButtons.run", ex);
        }
    }
}
