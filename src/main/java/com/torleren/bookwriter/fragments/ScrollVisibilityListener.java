/*
 * Shows or hides the fragment's subscribe button on each scroll event, comparing the bottom edge
 * of the header frame with the button's bottom edge.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;
import android.widget.AbsListView;

final class ScrollVisibilityListener implements AbsListView.OnScrollListener {
    private FragmentAuthorStories fragment;

    ScrollVisibilityListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Until headerFrame is set, scrolling changes nothing.
        if (this.fragment.headerFrame != null) {
            // Example: header bottom 120 and button bottom 150 gives 120 < 150, so the button is
            // hidden; at 160 it shows again.
            if (this.fragment.headerFrame.getBottom() < this.fragment.subscribeButton.getBottom()) {
                // Reading the current visibility first avoids a setVisibility call on every scroll
                // tick.
                if (this.fragment.subscribeButton.getVisibility() == View.VISIBLE)
                    this.fragment.subscribeButton.setVisibility(View.GONE);
            } else {
                if (this.fragment.subscribeButton.getVisibility() == View.GONE)
                    this.fragment.subscribeButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
