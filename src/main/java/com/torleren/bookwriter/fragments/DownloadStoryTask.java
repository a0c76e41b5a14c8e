/*
 * Fetches one story from the web service on a background thread, saves it to the local database
 * and reports the result to the fragment's handler. It first resolves a user id and creates a user
 * when none is stored. If no id can be had, it stops without sending any message. On success it
 * fills the fragment's shared story field and sends arg1 1. On failure it sends arg1 0 with an
 * error payload.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

final class DownloadStoryTask implements Runnable {
    private StoryFragment fragment;

    DownloadStoryTask(StoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Activity activity = null;
        try {
            // getActivity would give null once the fragment has left its activity, and the lookups
            // below need a live Activity.
            if (!fragment.isAdded()) return;
            if (fragment.isDetached()) return;

            activity = fragment.getActivity();
            String userId = MyApplication.getUserId(activity);
            if (userId == null) {
                com.torleren.bookwriter.model2.ObjectResult userIdResult = com.torleren.bookwriter.tools.BookWriterTools.getOrCreateUser(activity);
                if (userIdResult.code == ErrorCode.NoError)
                    userId = ((String[]) userIdResult.value)[0];
            }
            // Returning here sends nothing to the handler, so the screen stays as it was.
            if (userId == null) return;

            // The message is taken before the network call so that both branches below fill and
            // send the same object.
            Message msg = fragment.handler.obtainMessage();
            com.torleren.bookwriter.model2.ObjectResult sgResult = WebInterface.storyGet(activity, userId, fragment.storyId);

            if ((sgResult.code == ErrorCode.NoError)) {
                fragment.story = (com.torleren.bookwriter.model.Story) sgResult.value;

                BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);

                Story tmpStory = db.getStory(((com.torleren.bookwriter.model.Story) sgResult.value).storyId);

                // An existing row, or an update flagged by the caller, is updated. A story that is
                // neither is inserted.
                if (fragment.updateAvailable || tmpStory != null) {
                    // The server copy carries no local reading place, so the stored one is copied
                    // over before the row is rewritten.
                    if (tmpStory != null)
                        fragment.story.readPosition = tmpStory.readPosition;
                    db.updateStory(fragment.story);
                } else {
                    db.insertStory(fragment.story);
                }

                msg.arg1 = 1;
            } else {
                // The obj order { code, message } must match the indexes StoryHandler reads for
                // arg1 0.
                msg.arg1 = 0;
                msg.obj = new Object[]{sgResult.code, activity.getString(R.string.error_getting_story)};
            }

            fragment.handler.sendMessage(msg);
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "BW.FragmentStory.downloadStory", ex);
        }
    }
}
