package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Next book button handler that opens the book of the week nomination from the explore fragment.
 */
final class RefreshClickListener2 implements View.OnClickListener {
    private ExploreFragment owner;

    RefreshClickListener2(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        owner.loadActivityForBookOfTheWeek();
    }
}
