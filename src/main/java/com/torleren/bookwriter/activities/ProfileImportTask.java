/*
 * Imports a user profile from the web service. The credentials are first checked by fetching the
 * user's subscriptions. Only if that returns NoError are the credentials stored in MyApplication
 * and the settings, the user image saved, collaborations and saved stories analysed, and
 * ProfileImportSuccess posted. Otherwise an error toast is shown and ProfileImportFailure is
 * posted.
 */
package com.torleren.bookwriter.activities;

import android.graphics.Bitmap;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;

final class ProfileImportTask implements Runnable {
    /**
     * Package-visible so ProfileImportSuccess and ProfileImportFailure can reach the activity.
     */
    final ActivityMyProfileBase activity;
    private final String email, password, token;

    ProfileImportTask(ActivityMyProfileBase activity, String email, String password, String token) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.token = token;
    }

    @Override
    public final void run() {
        ListResult userInfoResult = WebInterface.userGetSubscriptions(activity, email, password);
        if (userInfoResult.code == ErrorCode.NoError) {
            MyApplication.setUserId(activity, email);
            MyApplication.setPassword(activity, password);
            MyApplication.setUserNameWithFlag(activity, token, true);
            BookWriterTools.writeSettings(activity, email, password, token);
            Bitmap image = WebInterface.loadUserImage(email);
            // A missing image is skipped without failing the import.
            if (image != null)
                BookWriterTools.saveUserImage(activity, image);
            // A failed collaborations fetch is not fatal: saved stories are still analysed and
            // success is still reported.
            ListResult profileDetailsResult = WebInterface.collaborationsGet(activity, email, password);
            if (profileDetailsResult.code == ErrorCode.NoError)
                activity.analyseCollaborations(email, password, profileDetailsResult.items);
            activity.analyseSavedStories(email, userInfoResult.items);
            activity.runOnUiThread(new ProfileImportSuccess(this));
        } else {
            BookWriterTools.showErrorToast(activity, activity.getString(R.string.import_profile), userInfoResult.code);
            activity.runOnUiThread(new ProfileImportFailure(this));
        }
    }
}
