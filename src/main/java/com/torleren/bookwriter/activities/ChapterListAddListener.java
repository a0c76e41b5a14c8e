/*
 * Click handler that adds a new chapter through the activity's static addNewChapter, whichever
 * view was clicked.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

final class ChapterListAddListener implements android.view.View.OnClickListener {
    private ActivityChapterListBase activity;
    
    ChapterListAddListener(ActivityChapterListBase activity){
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        ActivityChapterListBase.addNewChapter(activity);
    }
}
