/*
 * Runs the user search off the UI thread. It reads the search box and queries
 * WebInterface.userSearchAll with the current user id. On success it stores the items in
 * fragment.users and sends arg1 1. On failure it sends arg1 0 with the error code and a message
 * text in obj. With no network it calls showNetworkNotConnected and sends nothing to the handler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class SearchUsersTask implements Runnable {
    
	SearchUsersTask(ChooseUserFragment fragment) {
		this.fragment = fragment;
	}
    /** The fragment that execute this task. */
    private	ChooseUserFragment fragment = null;
	public void run() {
		FragmentActivity activity = null;
		try {
        	if(!fragment.isAdded())return;
        	if(fragment.isDetached())return;
			activity = fragment.getActivity();
			if(!fragment.isAdded())return;
			if(fragment.isDetached())return;
			Activity act = fragment.getActivity();
			if(act != null){
				try {
					String search = fragment.searchText.getText().toString();
					if(BookWriterTools.isNetworkAvailable(act)){
		    			String userName = MyApplication.getUserId(act);
		    			// The message is obtained before the request, so either branch fills the
		    			// same message and it is sent once.
		    			Message message = fragment.handler.obtainMessage();
		    			ListResult result = WebInterface.userSearchAll(act, userName, search);
		    	        if(result.code == ErrorCode.NoError){
		    	        	// users is assigned before the message is sent, so the handler sees
		    	        	// the new list when it handles arg1 1.
		    	        	fragment.users = result.items;
		    	        	message.arg1 = 1;
		    	        	message.arg2 = 2;
		    	        }
						else{
							message.arg1 = 0;
							// The pair matches the Object[] that ChooseUserHandler unpacks in case
							// 0: error code first, text second.
							message.obj = new Object[]{result.code, act.getString(R.string.error_getting_users)};
						}
		    			fragment.handler.sendMessage(message);
					}
					else BookWriterTools.showNetworkNotConnected(act);
				} catch (Exception e) {
		    		BookWriterTools.logException(act, "BW.FragmentChooseUser.getSearch", e);
		    	}
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentChooseUser.refreshTagList", e);
		}
	}
}
