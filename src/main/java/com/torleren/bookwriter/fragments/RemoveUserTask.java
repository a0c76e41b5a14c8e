/*
 * Removes one user from the book's collaboration on a worker thread, using the current user's
 * stored credentials and the collaboration id reached through the confirm listener's fragment.
 * Results go to the fragment's handler. A value of 0 posts arg1 1, values 1 to 3 post specific
 * error texts, and a failed call posts its own error code. Without a stored user id, nothing is
 * sent or posted.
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

final class RemoveUserTask implements Runnable {
	private final Activity activity;
	private final User user;
	private RemoveUserConfirmListener removeUserListener;
	
	RemoveUserTask(RemoveUserConfirmListener removeUserListener, Activity activity, User user) {
		this.removeUserListener = removeUserListener;
		this.activity = activity;
		this.user = user;
	}

	public void run () {
		Message msg = null;
		ObjectResult result = null;
        
		try {
			String userId = MyApplication.getUserId(activity);
			String password = MyApplication.getPassword(activity);
				        
			// A null user id skips the request entirely, and no message reaches the handler.
			if (userId != null) {
				result = WebInterface.collaborationRemoveUser(activity, userId, password, removeUserListener.fragment.book.collaborationId, user.userId);
   
				if (result.code == ErrorCode.NoError) {
		            msg = removeUserListener.fragment.handler.obtainMessage();
		               
		            if ((int)result.value == 0) {
		            	// arg1 1 makes the handler call showData, which for a collaborative book
		            	// starts a fresh DownloadUsersTask, so the removed user leaves the list.
		            	msg.arg1 = 1;
					} 
					else  if ((int)result.value == 1) {
						msg.arg1 = 0;
						// Value 1 is shown as an incorrect password.
						msg.obj = new Object[] {ErrorCode.IncorrectPassword, activity.getString(R.string.error_collaborate_remove_user)};
					} 
					else  if ((int)result.value == 2) {
						msg.arg1 = 0;
						// Values 2 and 3 carry NoError, so the handler shows their text without an
						// error code.
						msg.obj = new Object[] {ErrorCode.NoError, activity.getString(R.string.error_collaborate_remove_user_cant_edit)};
					} 
					else if ((int)result.value == 3) {
						msg.arg1 = 0;
						msg.obj = new Object[] {ErrorCode.NoError, activity.getString(R.string.error_collaborate_remove_user_not_added)};
					}
					
		            removeUserListener.fragment.handler.sendMessage(msg);               
				}
				else {
		            msg = removeUserListener.fragment.handler.obtainMessage();
		            msg.arg1 = 0;
					msg.obj = new Object[] {result.code, activity.getString(R.string.error_collaborate_remove_user)};
					removeUserListener.fragment.handler.sendMessage(msg);               
				}
			}
		}
        catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentCollaborate.removeUser.runnable",ex);
		}    	
	}
}
