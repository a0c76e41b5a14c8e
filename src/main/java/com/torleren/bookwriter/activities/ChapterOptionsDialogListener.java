package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

/**
 * Maps the options dialog's item index to an action: 0 adds a chapter and 1 adds a name. Other
 * indices are ignored, so the order of items in the dialog must match these cases.
 */
final class ChapterOptionsDialogListener implements DialogInterface.OnClickListener {
    private ActivityChapterListBase activity;
    
    ChapterOptionsDialogListener(ActivityChapterListBase activity){
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int item) {
        switch(item){
            case 0: // new chapter
                ActivityChapterListBase.addNewChapter(activity);
                break;
            case 1:
                ActivityChapterListBase.addNewName(activity, false, -1);
                break;
            default:
                break;
        }			
    }
}
