/*
 * Click handler that opens the tag display of ActivityStoriesSearchBase through its static
 * displayTags method; exceptions are logged under a fixed tag instead of reaching the click
 * dispatcher.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class SearchDisplayTagsListener implements View.OnClickListener {
    private ActivityStoriesSearchBase activity;

    SearchDisplayTagsListener(ActivityStoriesSearchBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            ActivityStoriesSearchBase.displayTags(activity);
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityStoriesSearchBase.displayTags.onClickListener2", ex);
        }
    }
}
