/*
 * Runs off the UI thread and asks the server, through collaborationAddUser, to add the chosen user
 * to the owner's book collaboration. It reads the stored user id and password, then reports to the
 * owner's handler. arg1 of 1 means the user was added. arg1 of 0 comes with an obj array holding
 * an error code and a message string. With no stored user id nothing is requested or sent, and
 * exceptions are logged instead of thrown.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Background job that asks the server to add a user, by user id, to the owner's book
 * collaboration, and reports the outcome to the owner's handler.
 */
final class AddUserRunnable implements Runnable {
    /**
     * Source of book.collaborationId for the request and of the handler that receives the result.
     */
    private CollaborateFragment owner;
    private final Activity activity;
    private final User user;

    AddUserRunnable(CollaborateFragment owner, Activity activity, User user) {
        this.owner = owner;
        this.activity = activity;
        this.user = user;
    }

    public final void run() {
        try {
			// Only the user id gates the request; the password is passed on even if it is null.
			String userId = MyApplication.getUserId(activity);
			String password = MyApplication.getPassword(activity);
			if (userId != null) {
				ObjectResult localObjectResult = WebInterface.collaborationAddUser(activity, userId, password, owner.book.collaborationId, user.userId);
				// NoError means the server answered, and value then holds an Integer status; any
				// other code goes to the else branch.
				if (localObjectResult.code == ErrorCode.NoError) {
					Message localMessage = owner.handler.obtainMessage();
					// Status mapping: 0 gives arg1 1; 1 gives IncorrectPassword with the generic
					// add-user text; 2 gives the cannot-edit text; 3 gives the already-added text.
					// Statuses 2 and 3 carry NoError as their code.
					if (((Integer)localObjectResult.value).intValue() == 0) {
						localMessage.arg1 = 1;
					} else if (((Integer)localObjectResult.value).intValue() == 1) {
						localMessage.arg1 = 0;
						localMessage.obj = new Object[] { ErrorCode.IncorrectPassword, activity.getString(R.string.error_collaborate_add_user) };
					} else if (((Integer)localObjectResult.value).intValue() == 2) {
						localMessage.arg1 = 0;
						localMessage.obj = new Object[] { ErrorCode.NoError, activity.getString(R.string.error_collaborate_add_user_cant_edit) };
					} else if (((Integer)localObjectResult.value).intValue() == 3) {
						localMessage.arg1 = 0;
						localMessage.obj = new Object[] { ErrorCode.NoError, activity.getString(R.string.error_collaborate_add_user_user_already_added) };
					}
					// Sent for every NoError outcome; a status outside 0 to 3 reaches the handler
					// with the default arg1 0 and a null obj.
					owner.handler.sendMessage(localMessage);
				} else {
					Message localMessage = owner.handler.obtainMessage();
					localMessage.arg1 = 0;
					// The server's own error code is passed through, paired with the generic
					// add-user error text.
					localMessage.obj = new Object[] { localObjectResult.code, activity.getString(R.string.error_collaborate_add_user) };
					owner.handler.sendMessage(localMessage);
				}
			}
		} catch (Exception localException) {
			// When an exception is caught, the handler receives no message for this attempt.
			BookWriterTools.logException(activity, "BW.FragmentCollaborate.addUser.runnable", localException);
		}
    }
}
