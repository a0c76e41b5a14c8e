package com.torleren.bookwriter.activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.w;

/**
 * a() does nothing; b() locks the search drawer closed.
 */
final class SearchDrawerListener implements w {
    private ActivityStoriesSearchBase activity;

    SearchDrawerListener(ActivityStoriesSearchBase activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
    }

    @Override
    public final void b() {
        // The drawer stays shut until its lock mode is changed again.
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
