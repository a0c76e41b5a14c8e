/*
 * Moves the reader forward one page. From the last page of a chapter it goes to the first page of
 * the next chapter. On the last page of the last chapter the position stays put, but it is saved
 * and redrawn.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;

final class NextPageListener implements View.OnClickListener {
    private StoryFragment fragment;

    NextPageListener(StoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Activity activity = null;
        try {
            // With no chapters or pages built yet there is nothing to page through.
            if (fragment.chapters == null || fragment.pages == null || fragment.pages.size() == 0) return;

            activity = fragment.getActivity();
            if (fragment.currentPage < fragment.pages.size() - 1)
                fragment.currentPage++;
            else if (fragment.currentChapter < fragment.chapters.size() - 1) {
                fragment.currentChapter++;
                // currentPage is reset before buildChapter because buildChapter ends in
                // refreshPage, which shows pages[currentPage].
                fragment.currentPage = 0;
                fragment.buildChapter();
            }

            fragment.saveReadPosition(activity);
            // The argument 2 only tags this caller in refreshPage's error logs.
            fragment.refreshPage(2);
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "FragmentStory.nextPage", ex);
        }
    }
}
