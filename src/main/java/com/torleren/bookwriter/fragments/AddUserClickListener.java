/*
 * Opens the add-user screen when the add button is tapped. If the fragment is attached and its
 * host is an ActivityCollaborateBase, it calls showUserFragment on that host; any other host is
 * ignored, and exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityCollaborateBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AddUserClickListener implements View.OnClickListener {
	private CollaborateFragment fragment;

	AddUserClickListener(CollaborateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Starts as null so that the catch block can still log when getActivity was never reached.
		FragmentActivity activity = null;

	    	try {
	    		if ((fragment.isAdded() == true) && (fragment.isDetached() == false)) {
	    			activity = fragment.getActivity();
	    			if (activity instanceof ActivityCollaborateBase) {
	    				((ActivityCollaborateBase) activity).showUserFragment();
	    			}
	    		}
	    	}
	    	catch(Exception ex) {
	    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.mAddUserListener",ex);
	    	}    	    	
    }
}
