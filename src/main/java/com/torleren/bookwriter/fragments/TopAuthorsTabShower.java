/*
 * Shows the top authors error state by hiding that list's progress indicator and making its error
 * text visible; it does no lifecycle check.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class TopAuthorsTabShower implements Runnable {
    private ExploreFragment fragment;

    TopAuthorsTabShower(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.hideProgress(BookListType.TopAuthors);
        fragment.errorAuthorsText.setVisibility(View.VISIBLE);
    }
}
