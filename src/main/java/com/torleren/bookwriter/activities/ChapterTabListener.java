package com.torleren.bookwriter.activities;

/**
 *
 * Listener for when a tab is selected.
 *
 */
final class ChapterTabListener implements android.support.v7.app.ActionBar.TabListener {
    /**
     * Activity whose pager is moved whenever a tab is chosen; the page shown is the one the
     * selected tab maps to.
     */
    private ActivityChapterListBase activity;

    /**
     * Create a new instance of this listener
     *
     * @param activty the owning Activity
     */
    ChapterTabListener(final ActivityChapterListBase activty) {
        this.activity = activty;
    }

    /**
     * This method is called when a Tab is selected
     *
     * @param tab the Tab selected by the User
     */
    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        // show the given tab
        activity.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {}

    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {}

}
