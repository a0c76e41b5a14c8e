/*
 * Keeps the activity in step with the pager on each page change: it rebuilds the options menu,
 * selects the matching action-bar navigation item and saves any notes.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.torleren.bookwriter.fragments.NotesFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	private ActivityChapterListBase activity;

	PageChangeListener(ActivityChapterListBase activity){
		this.activity = activity;
	}
	
    @Override
    public final void onPageSelected(int position) {
        try{
    		activity.supportInvalidateOptionsMenu();
            activity.getSupportActionBar()
                    .setSelectedNavigationItem(position);
            // Only a notes fragment the adapter has already created is saved; the cached fragment
            // at pager position 4 is the one treated as NotesFragment.
            Fragment notesFragment = activity.pagerAdapter.getCachedFragment(4);
            if (notesFragment != null)
            	((NotesFragment)notesFragment).saveNotes(activity);
        }
		catch (Exception ex){
	    		BookWriterTools.logException(activity, "BW.ActivityChapterListBase.onPageSelected", ex);     		
		}
    }
}
