/*
 * Opens the popular stories list when the tab is clicked, passing null as the second argument to
 * loadActivityForType.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class PopularTabListener implements View.OnClickListener {
    private ExploreFragment owner;

    PopularTabListener(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        owner.loadActivityForType(StoryListType.Popular, null);
    }
}
