package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

/**
 * Unlike SaveChapterQuestionListener, this saves nothing and runs only the pending action.
 */
final class SaveChapterDialogListener implements DialogInterface.OnClickListener {
	
	private ActivityChapterDetailBase activity;
	private final ChapterAction action;
	private final int position;
	
	SaveChapterDialogListener(ActivityChapterDetailBase activity, ChapterAction action, int position) {
		this.activity = activity;
		this.action = action;
		this.position = position;
	}

    // This method will be invoked when a button in the dialog is clicked.
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // decide what to do next
        switch (action) {
            // ShowChapterFragment opens the chapter at position, and any other action just
            // dismisses the dialog.
            case ShowChapterFragment:
                activity.loadChapterDetail(position);
                break;
            default:
                break;
        }
        dialog.dismiss();
    }
	
}
