/*
 * Adds one label per NamedCount in a loaded tag list to the given layout, each inflated from
 * textview_tag with the tag's name. TagLoader posts it with runOnUiThread, since it changes views.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torleren.bookwriter.model.NamedCount;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.paid.R;

import java.util.ArrayList;

final class TagDisplayer implements Runnable {
    private final ListResult result;
    private final Activity activity;
    private final LinearLayout layout;

    TagDisplayer(ListResult result, Activity activity, LinearLayout layout) {
        this.result = result;
        this.activity = activity;
        this.layout = layout;
    }

    @SuppressWarnings("unchecked")
    public final void run() {
        // Labels are appended after any views the layout already holds.
        for (NamedCount tag : (ArrayList<NamedCount>) result.items) {
            //noinspection RedundantCast
            TextView tagLabel = (TextView) activity.getLayoutInflater().inflate(R.layout.textview_tag, layout, false);
            tagLabel.setText(tag.name);
            //noinspection ResourceType
            tagLabel.setTextSize(12f);
            layout.addView(tagLabel);
        }
    }
}
