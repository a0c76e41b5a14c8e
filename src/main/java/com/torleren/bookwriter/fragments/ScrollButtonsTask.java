/*
 * Runs on the UI thread through showScrollButtons and decides whether the jump-to-top and
 * jump-to-bottom buttons are shown. The decision uses the editor's line count, line height, scroll
 * offset and view height. A shown button gets a fade-out from fadeOutView, and a hidden one has
 * its animation cleared and is set INVISIBLE.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ScrollButtonsTask implements Runnable {
    private ChapterDetailFragment owner;

    ScrollButtonsTask(ChapterDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            if ((this.owner.isAdded()) && (!this.owner.isDetached())) {
                activity = this.owner.getActivity();
                int lineHeight = this.owner.editor.getLineHeight();
                int scrollY = this.owner.editor.getScrollY();
                int numLines = this.owner.editor.getLineCount();
                // With no lines laid out yet, both buttons keep their current state.
                if (numLines > 0) {
                    // Chapters of 30 lines or fewer hide both buttons.
                    if (numLines > 30) {
                        // The top button shows once the view is scrolled past ten lines; with a 40
                        // px line height, that means scrollY above 400.
                        if (scrollY > lineHeight * 10) {
                            this.owner.scrollToTopButton.setVisibility(View.VISIBLE);
                            ChapterDetailFragment.fadeOutView(activity, this.owner.scrollToTopButton);
                        } else {
                            // The pending fade is cleared so it cannot run on a hidden button;
                            // INVISIBLE keeps its layout space.
                            this.owner.scrollToTopButton.clearAnimation();
                            this.owner.scrollToTopButton.setVisibility(View.INVISIBLE);
                        }
                        // The bottom button shows while more than ten lines plus one screen lie
                        // below. With 100 lines of 40 px and a 1200 px view, the limit is 4000 -
                        // 400 - 1200 = 2400.
                        if (scrollY < numLines * lineHeight - lineHeight * 10 - this.owner.editor.getHeight()) {
                            this.owner.scrollToBottomButton.setVisibility(View.VISIBLE);
                            ChapterDetailFragment.fadeOutView(activity, this.owner.scrollToBottomButton);
                        } else {
                            this.owner.scrollToBottomButton.clearAnimation();
                            this.owner.scrollToBottomButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        this.owner.scrollToTopButton.clearAnimation();
                        this.owner.scrollToTopButton.setVisibility(View.INVISIBLE);
                        this.owner.scrollToBottomButton.clearAnimation();
                        this.owner.scrollToBottomButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.showScrollButtons.run", ex);
        }
    }
}
