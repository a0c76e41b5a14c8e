package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Refresh button handler that reruns refreshStories on the explore fragment.
 */
final class RefreshClickListener2 implements View.OnClickListener {
    private ExploreFragment owner;

    RefreshClickListener2(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        ExploreFragment.refreshStories(owner);
    }
}
