/*
 * Fetches a story's tags by storyId and, only on NoError, hands the result to a TagDisplayer on
 * the activity's UI thread; any other code shows nothing. run() returns only after storyGetTags
 * returns.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.widget.LinearLayout;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;

final class TagLoader implements Runnable {
    private final Activity activity;
    private final Story book;
    private final LinearLayout layout;

    TagLoader(Activity activity, Story book, LinearLayout layout) {
        this.activity = activity;
        this.book = book;
        this.layout = layout;
    }

    public final void run() {
        ListResult result = WebInterface.storyGetTags(activity, book.storyId);
        if (result.code == ErrorCode.NoError) {
            activity.runOnUiThread(new TagDisplayer(result, activity, layout));
        }
    }
}
