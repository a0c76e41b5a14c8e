/*
 * Handles the pick in the name-variant list dialog opened by ChapterNameItemClickListener. The
 * chosen variant and its match type from the Name are inserted into the chapter detail fragment,
 * then the drawer is closed. Exceptions are logged through the parent's activity.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.tools.BookWriterTools;

final class NameChoiceDialogListener implements DialogInterface.OnClickListener {
	
	private ChapterNameItemClickListener parent;
	private final Name chapter;
	/**
	 * This is the same array shown as the dialog's items, so the clicked index which selects the
	 * matching variant.
	 */
	private final String[] names;
	private final ChapterDetailFragment fragment;
	
	NameChoiceDialogListener(ChapterNameItemClickListener parent, Name chapter, String[] names, ChapterDetailFragment fragment) {
		this.parent = parent;
		this.chapter = chapter;
		this.names = names;
		this.fragment = fragment;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            String matchType = chapter.getMatchType(names[which]);
            fragment.insertName(chapter.nameId, String.valueOf(chapter.nameId), matchType, names[which]);
            parent.activity.drawerLayout.closeDrawers();
        } catch (Exception e) {
            BookWriterTools.logException(parent.activity, "BW.ActivityChapterDetailBase.refreshNames.mDrawerList.onClick", e);
        }
    }
	
}
