/*
 * Click handler that calls the activity's static addNewName with false and -1, the same call the
 * options dialog makes for item 1.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

final class ChapterListSecondaryListener implements View.OnClickListener {
    private ActivityChapterListBase activity;
    
    ChapterListSecondaryListener(ActivityChapterListBase activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(final View v) {
        ActivityChapterListBase.addNewName(activity, false, -1);
    }
}
