/*
 * Fetches the collaborator list for the fragment's book on a worker thread. On success it stores
 * the items in fragment.users and posts arg1 2, so the handler rebuilds the list on its own
 * thread. Otherwise it posts arg1 0 with the error code and the get-users message. Exceptions are
 * logged, and in that case nothing is posted.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class DownloadUsersTask implements Runnable {
	private final Activity activity;
	private CollaborateFragment fragment;
	
	DownloadUsersTask(CollaborateFragment fragment, Activity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	public void run () {
		Message msg = null;
        
		try {
			ListResult result = null;
        
			String userId = MyApplication.getUserId(activity);
			String password = MyApplication.getPassword(activity);
				        
			// Reads fragment.book from this thread, so showData must have loaded the book before
			// this task starts.
			result = WebInterface.collaborationGetUsers(activity, userId, password, fragment.book.collaborationId);
		        
			if (result.code == ErrorCode.NoError) {
				// The list is stored before the message is sent, so the handler reads the new
				// items.
				fragment.users = result.items;
				msg = fragment.handler.obtainMessage();
				msg.arg1 = 2;
				fragment.handler.sendMessage(msg);			
			}
			else {
				msg = fragment.handler.obtainMessage();
				msg.arg1 = 0;
				msg.obj = new Object[] {result.code, activity.getString(R.string.error_collaborate_get_users)};
				fragment.handler.sendMessage(msg);			
			}
		}
        catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentCollaborate.downloadUsers",ex);
		}    	
	}
}
