/*
 * Removes a tag from ActivityStoriesBase when its view is clicked, using the view's displayed text
 * as the tag.
 */
package com.torleren.bookwriter.activities;

import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class TagClickListener implements View.OnClickListener {
    private ActivityStoriesBase activity;

    TagClickListener(ActivityStoriesBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            // The clicked view must be a TextView; a failed cast or an error in removeTag is
            // logged, not thrown.
            String tag = ((TextView) view).getText().toString();
            ActivityStoriesBase.removeTag(activity, tag);
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityStoriesBase.refreshTags.onClickListener", ex);
        }
    }
}
