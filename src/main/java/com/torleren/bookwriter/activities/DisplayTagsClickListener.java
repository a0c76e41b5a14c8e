/*
 * Click handler that opens the tag display of ActivityStoriesBase through its static displayTags
 * method; any exception is logged under a fixed tag instead of reaching the click dispatcher.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class DisplayTagsClickListener implements View.OnClickListener {
    private ActivityStoriesBase activity;

    DisplayTagsClickListener(ActivityStoriesBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            ActivityStoriesBase.displayTags(activity);
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityStoriesBase.displayTags.onClickListener2", ex);
        }
    }
}
