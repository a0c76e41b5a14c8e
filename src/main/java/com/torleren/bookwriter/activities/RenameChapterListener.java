/*
 * Handles the confirm button of the rename-chapter dialog. The trimmed text from the input field
 * becomes the chapter's name in the detail fragment, if one is attached, and in the activity's
 * chapter object. The action bar subtitle is then refreshed, and exceptions are logged.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class RenameChapterListener implements DialogInterface.OnClickListener {
	
	private ActivityChapterDetailBase activity;
	private final EditText input;
	
	RenameChapterListener(ActivityChapterDetailBase activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        try {
            // rename chapter
            String newTitle = input.getText().toString().trim();
            // Because of the trim, an input of "  Intro " is stored as "Intro". An all-blank entry
            // becomes an empty name, and it is still applied.
            ChapterDetailFragment cdf = (ChapterDetailFragment)activity.getSupportFragmentManager().findFragmentById(R.id.chapter_detail_container);
            if (cdf != null) {
                cdf.setChapterName(newTitle);
            }
            // activity.chapter is updated even without a fragment, and the subtitle below is built
            // from it, so it shows the new name.
            activity.chapter.name = newTitle;
            // The new display title is pushed only when activity.getSupportActionBar() is non-null.
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setSubtitle(activity.chapter.getTitle());
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityChapterDetailBase.onClick", ex);
        }
    }
	
}
