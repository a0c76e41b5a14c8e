/*
 * Dialog listener that moves the chapter list to the chapter the user picked, passing the clicked
 * row index straight to the list fragment as the chapter index.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

import com.torleren.bookwriter.fragments.FragmentChapterList;

final class ChapterSelectClickListener implements DialogInterface.OnClickListener{

	private ActivityChapterListBase activity;

	ChapterSelectClickListener(ActivityChapterListBase activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FragmentChapterList chapterListFragment = activity.getChapterListFragment();
		if (chapterListFragment != null)
			chapterListFragment.jumpToChapter(which);
	}
	
}
