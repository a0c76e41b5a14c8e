/*
 * Handles the confirm click of a nomination dialog by passing the story captured at construction
 * to nominateStory; the clicked button index is ignored.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

import com.torleren.bookwriter.model.Story;

final class NominateConfirmListener implements DialogInterface.OnClickListener {
    private ActivityStoryBase activity;
    private final Story story;

    NominateConfirmListener(ActivityStoryBase activity, Story story) {
        this.activity = activity;
        this.story = story;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.nominateStory(story);
    }
}
