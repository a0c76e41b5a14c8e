/*
 * Handles the confirming answer to the save-chapter question. The given fragment saves the
 * chapter, the chapter list refreshes if it is shown, and then the pending action runs. Only
 * ShowChapterFragment has an effect, loading the chapter at position. Exceptions are logged.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class SaveChapterQuestionListener implements DialogInterface.OnClickListener {

	private ActivityChapterDetailBase activity;
	/**
	 * Typed as Fragment but cast to ChapterDetailFragment in onClick; any other fragment type
	 * throws there, the exception is logged, and the rest of the steps, including dismiss(), are
	 * skipped.
	 */
	private final Fragment fragment;
	private final ChapterAction action;
	private final int position;

	SaveChapterQuestionListener(ActivityChapterDetailBase activity, Fragment fragment, ChapterAction action, int position) {
		this.activity = activity;
		this.fragment = fragment;
		this.action = action;
		this.position = position;
	}

    // This method will be invoked when a button in the dialog is clicked.
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        try {
            // save chapter and go to the new chapter
            ((ChapterDetailFragment)fragment).saveChapter(activity);
            // The refresh comes after the save, so the list reflects the saved chapter. It is
            // skipped when no chapter_list fragment is found.
            FragmentChapterList chapterList = (FragmentChapterList)activity.getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            if (chapterList != null)
                chapterList.refreshChapters();
            // decide what to do next
            switch (action) {
                case ShowChapterFragment:
                    activity.loadChapterDetail(position);
                    break;
                default:
                    break;
            }
            // This line is reached only if saving, refreshing and the action all finished without
            // throwing.
            dialog.dismiss();
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityChapterListBase.questionSaveChapter.onClick", ex);
        }
    }

}
