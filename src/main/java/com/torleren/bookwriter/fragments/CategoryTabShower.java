/*
 * Shows the error state for one story list: the category given at construction selects which
 * progress indicator is hidden and which error text is made visible.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class CategoryTabShower implements Runnable {
    private ExploreFragment fragment;
    /**
     * Set at construction and never changed afterwards.
     */
    private final StoryListType category;

    CategoryTabShower(ExploreFragment fragment, StoryListType category) {
        this.fragment = fragment;
        this.category = category;
    }

    @Override
    public final void run() {
        // Any StoryListType other than these four cases falls through the switch and changes
        // nothing.
        switch (category) {
            // Each category is mapped to the BookListType of the same name together with its
            // matching error view.
            case Latest: {
                fragment.hideProgress(BookListType.Latest);
                fragment.errorLatestText.setVisibility(View.VISIBLE);
                break;
            }
            case Popular: {
                fragment.hideProgress(BookListType.Popular);
                fragment.errorPopularText.setVisibility(View.VISIBLE);
                break;
            }
            case Unrated: {
                fragment.hideProgress(BookListType.Unrated);
                fragment.errorUnratedText.setVisibility(View.VISIBLE);
                break;
            }
            case TopRated: {
                fragment.hideProgress(BookListType.TopRated);
                fragment.errorTopRatedText.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
