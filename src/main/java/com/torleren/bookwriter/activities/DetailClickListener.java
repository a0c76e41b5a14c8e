/*
 * Click handler that starts adding a new name, linked to the chapter open in the detail pane when
 * there is one.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.paid.R;

final class DetailClickListener implements View.OnClickListener {

	private ActivityChapterListBase activity;

	DetailClickListener(ActivityChapterListBase activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v){
        // -1 marks that no chapter is shown; with chapter 4 open the call becomes
        // addNewName(activity, true, 4), otherwise addNewName(activity, false, -1).
        int chapterNumber = -1;

        // Check if we are currently showing the detail
        // And get the chapter number
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.detail_container);
        if ((fragment != null) && (fragment instanceof ChapterDetailFragment)) {
            ChapterDetailFragment chapterFragment = (ChapterDetailFragment) fragment;
            chapterNumber = chapterFragment.getChapterId();
        }

        ActivityChapterListBase.addNewName(activity, (chapterNumber != -1), chapterNumber);
    }
	
}
