/*
 * On a click, asks the explore fragment to open the TopRated story list, passing null as the
 * second argument.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class TopRatedClickListener implements View.OnClickListener {
    private ExploreFragment owner;

    TopRatedClickListener(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        owner.loadActivityForType(StoryListType.TopRated, null);
    }
}
