/*
 * Forwards a button tap to ExploreFragment.loadActivityForBookOfTheWeek. The clicked view is
 * ignored, and no attach check is made here.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Next book button handler that opens the book of the week nomination from the explore fragment.
 */
final class NominateClickListener implements View.OnClickListener {
    private ExploreFragment owner;

    NominateClickListener(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        owner.loadActivityForBookOfTheWeek();
    }
}
