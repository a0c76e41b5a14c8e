/*
 * Moves the reader back one page. From the first page of a chapter it goes to the last page of the
 * previous chapter. It then saves the position and redraws with caller tag 3.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;

final class PrevPageListener implements View.OnClickListener {
    private StoryFragment fragment;

    PrevPageListener(StoryFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public final void onClick(View v) {
        Activity activity = null;
        try {
            activity = fragment.getActivity();
            if (fragment.chapters == null || fragment.pages == null || fragment.pages.size() == 0)
                return;

            if (fragment.currentPage > 0)
                fragment.currentPage--;
            else if (fragment.currentChapter > 0) {
                fragment.currentChapter--;
                // buildChapter must run first so that pages holds the previous chapter. If that
                // chapter splits into 4 pages, currentPage becomes 3.
                fragment.buildChapter();
                fragment.currentPage = fragment.pages.size() - 1;
            }
            // The position is saved even when nothing moved, for example on the first page of the
            // first chapter.
            fragment.saveReadPosition(activity);
            fragment.refreshPage(3);
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "FragmentStory.prevPage", ex);
        }
    }
}
