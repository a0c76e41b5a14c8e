/*
 * Inserts the name variant picked in the list dialog built by ChapterItemClickListener into the
 * open chapter, then closes the drawers.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.tools.BookWriterTools;

final class NameChoiceClickListener implements DialogInterface.OnClickListener{

	private ChapterItemClickListener parent;
	
	private final Name chapter;
	/**
	 * The same strings shown in the dialog, so which indexes the chosen variant.
	 */
	private final String[] names;

	private final Fragment fragment;

	NameChoiceClickListener(ChapterItemClickListener parent,
			Name chapter, String[] names, Fragment fragment) {
		super();
		this.parent = parent;
		this.chapter = chapter;
		this.names = names;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    try{
	        // The Name reports how the chosen text matches it, and that match type is handed to
	        // the chapter with the name id and text.
	        String matchType = chapter.getMatchType(names[which]);
	    	// The cast relies on ChapterItemClickListener having checked the fragment type before
	    	// building the dialog.
	    	ChapterDetailFragment chapterFragment = (ChapterDetailFragment) fragment;
	    	chapterFragment.insertName(chapter.nameId,
	        		String.valueOf(chapter.nameId), 
	        		matchType, names[which]);
	    	((ActivityChapterListBase)parent.activity).drawerLayout.closeDrawers();
	    }
	    catch (Exception ex){
	    	BookWriterTools.logException(parent.activity, "BW.ActivityChapterListBase.onClick", ex);
	    }
	}
}
