package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Loads the Latest story list into the explore fragment.
 */
final class LatestClickListener implements View.OnClickListener {
    private ExploreFragment owner;

    LatestClickListener(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        owner.loadActivityForType(StoryListType.Latest, null);
    }
}
