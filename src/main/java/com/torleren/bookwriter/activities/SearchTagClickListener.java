/*
 * Removes a tag from the search screen when its view is clicked, using the view's displayed text
 * as the tag.
 */
package com.torleren.bookwriter.activities;

import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class SearchTagClickListener implements View.OnClickListener {
    private ActivityStoriesSearchBase activity;

    SearchTagClickListener(ActivityStoriesSearchBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            // The clicked view must be a TextView; a failed cast or an error in removeTag is
            // logged, not thrown.
            String tag = ((TextView) view).getText().toString();
            ActivityStoriesSearchBase.removeTag(activity, tag);
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityStoriesSearchBase.refreshTags.onClickListener", ex);
        }
    }
}
