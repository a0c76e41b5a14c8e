package com.torleren.bookwriter.activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.w;

/**
 * a() does nothing; b() locks the stories drawer closed.
 */
final class StoriesDrawerListener implements w {
    private ActivityStoriesBase activity;

    StoriesDrawerListener(ActivityStoriesBase activity) {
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
