/*
 * Refreshes the fragment's scroll buttons through StoryTypeFragment.showScrollButtons on every
 * onScroll callback. It ignores the positions and counts it is given, and it also ignores
 * scroll-state changes.
 */
package com.torleren.bookwriter.fragments;

import android.widget.AbsListView;

final class ScrollListener implements AbsListView.OnScrollListener {
    private StoryTypeFragment fragment;

    ScrollListener(
            StoryTypeFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view,
                                           int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view,
                               int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
        StoryTypeFragment.showScrollButtons(fragment);
    }

}
