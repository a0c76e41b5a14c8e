/*
 * Restores a deleted chapter picked from a dialog and refreshes the visible chapter list.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import java.util.ArrayList;

final class ItemSelectClickListener implements DialogInterface.OnClickListener{

	private ActivityChapterListBase activity;
	
	/**
	 * Deleted Chapter objects in the same order as the dialog rows, so the clicked index selects
	 * the chapter to restore.
	 */
	private final ArrayList items;
	
	ItemSelectClickListener(ActivityChapterListBase activity, ArrayList items){
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
      	//Deleted item chosen
      	//Undelete it and refresh the chapter list
      	Chapter boink = (Chapter)items.get(which);
      	BookDatabaseHelper.getInstance(activity)
        	.undeleteChapter(boink.bookId, boink.chapterId, boink.number, boink.version);
        FragmentChapterList chapterList = activity.getChapterListFragment();
        // When no list fragment is found only the database changes.
        if (chapterList != null)
        	chapterList.refreshChapters();
	}
}
