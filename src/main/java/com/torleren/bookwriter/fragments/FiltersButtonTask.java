/*
 * Shows or hides a fragment's filters button depending on whether its list view is scrolled to the
 * top. The check is packaged as a Runnable and uses the owner's listView and filtersButton fields,
 * comparing the list's first visible position and the top offset of its first child.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class FiltersButtonTask implements Runnable {
    private StoryTypeFragment owner;

    FiltersButtonTask(StoryTypeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This stays 0 when the list has no children, so an empty list counts as scrolled to the
        // top.
        int top = 0;
        FragmentActivity activity = null;
        try {
            if (this.owner.isAdded() && !this.owner.isDetached()) {
                activity = this.owner.getActivity();
                // Both values are needed. With position 0 and the first child's top at -30, the
                // first row is partly scrolled off, so the button is hidden.
                int position = this.owner.listView.getFirstVisiblePosition();
                View firstChild = this.owner.listView.getChildAt(0);
                if (firstChild != null) {
                    top = firstChild.getTop();
                }
                // Show the filters button only while the list is scrolled to the very top
                if (position == 0 && top == 0) {
                    this.owner.filtersButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the button but keeps its layout space.
                    this.owner.filtersButton.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentStories.showScrollButtons.run", e);
        }
    }
}
