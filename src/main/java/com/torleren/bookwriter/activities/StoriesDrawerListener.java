/*
 * Used on the stories screen: once the user closes the drawer it stays locked, so a swipe can't
 * reopen it until code changes the lock mode.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.widget.DrawerLayout;

/**
 * onDrawerOpened does nothing; onDrawerClosed locks the stories drawer closed.
 */
final class StoriesDrawerListener extends android.support.v4.widget.DrawerLayout.SimpleDrawerListener {
    private ActivityStoriesBase activity;

    StoriesDrawerListener(ActivityStoriesBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrawerOpened(android.view.View drawerView) {
    }

    @Override
    public final void onDrawerClosed(android.view.View drawerView) {
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
