/*
 * Click handler for the chapter list in the drawer. It finds the StoryFragment in the activity's
 * detail_container, asks it to scroll to the clicked row's chapter and closes the drawers.
 */
package com.torleren.bookwriter.activities;

import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.fragments.StoryFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Scrolls the story fragment to the clicked chapter. pos is used directly as the chapter index, so
 * the list order must match the chapter order.
 */
final class StoryChapterClickListener implements AdapterView.OnItemClickListener {
    /**
     * The activity supplies both the fragment manager and the drawerLayout that each click uses.
     */
    private ActivityStoryBase activity;

    StoryChapterClickListener(ActivityStoryBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
        try {
            StoryFragment storyFragment = (StoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
            // An empty detail_container does nothing. A fragment of another type throws
            // ClassCastException, which is logged.
            if (storyFragment != null) {
                // Scrolling happens before the drawers close. For example, a click on the third
                // row passes pos 2.
                storyFragment.scrollToChapter(pos);
                ((ActivityStoryBase) activity).drawerLayout.closeDrawers();
            }
        } catch (Exception ex) {
            // Any failure, including a failed cast, is logged under this tag, and the click has no
            // other effect.
            BookWriterTools.logException(activity, "BW.ActivityStoryBase.refreshChapters.onItemClick", ex);
        }
    }
}
