/*
 * Shows the book-of-the-week error state by hiding that list's progress indicator and making its
 * error text visible; it does no lifecycle check.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class BookOfTheWeekTabShower implements Runnable {
    private ExploreFragment fragment;

    BookOfTheWeekTabShower(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.hideProgress(BookListType.BOTW);
        fragment.errorBotwText.setVisibility(View.VISIBLE);
    }
}
