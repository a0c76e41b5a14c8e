package com.torleren.bookwriter.activities;

/**
 *
 * Listener for when a tab is selected.
 *
 */
final class ChapterTabListener implements android.support.v7.app.b {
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
    public void a(android.support.v7.app.a tab) {
        // show the given tab
        activity.pager.setCurrentItem(tab.a());
    }

}
