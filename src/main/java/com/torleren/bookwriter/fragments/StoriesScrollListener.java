/*
 * Scroll listener that StoriesFragment installs on its list. On each onScroll call while the
 * fragment is attached, it posts a ScrollButtonsUpdater to set the filters button's visibility;
 * scroll-state changes are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.widget.AbsListView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class StoriesScrollListener implements AbsListView.OnScrollListener {

    private StoriesFragment fragment;

    StoriesScrollListener(StoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Activity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // onScroll is already delivered on the UI thread, so runOnUiThread runs the
                // updater at once.
                activity.runOnUiThread(new ScrollButtonsUpdater(fragment));
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.showScrollButtons", ex);
        }
    }
}
