/*
 * Sends a book-of-the-week nomination for one story to the web service, using the stored user id
 * and password. The activity's nominating flag is set to true for the duration of the call. On
 * NoError a confirmation toast is posted to the UI thread; any other code shows an error toast
 * with that code.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

final class NominateBookTask implements Runnable {
    /**
     * Package-visible so NominationAddedToast can reach the activity.
     */
    final ActivityStoryBase activity;
    private final Story story;

    NominateBookTask(ActivityStoryBase activity, Story story) {
        this.activity = activity;
        this.story = story;
    }

    @Override
    public final void run() {
        try {
            activity.nominating = true;
            String email = MyApplication.getUserId(activity);
            String password = MyApplication.getPassword(activity);
            ObjectResult result = WebInterface.storyNominateBookOfTheWeek(activity, email, password, story.storyId);
            activity.nominating = false;
            if (result.code == ErrorCode.NoError)
                activity.runOnUiThread(new NominationAddedToast(this));
            else
                BookWriterTools.showErrorToast(activity, activity.getString(R.string.error_nominating_book_of_the_week), result.code);
        }
        catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityStoryBase.nominateBook", ex);
        }
    }
}
