/*
 * Handles a tap on the search button by showing the progress bar and running SearchUsersTask on a
 * new thread, which keeps the network search off the calling thread. It does nothing if the
 * fragment is not added or is detached, and it logs any exception.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class SearchClickListener implements View.OnClickListener {
    
	SearchClickListener(ChooseUserFragment fragment) {
		this.fragment = fragment;
	}
    /** The fragment that execute this listener. */
    private	ChooseUserFragment fragment = null;
	public void onClick(View view) {
		FragmentActivity activity = null;
		try {
        	if(!fragment.isAdded())return;
        	if(fragment.isDetached())return;
			activity = fragment.getActivity();
			if(!fragment.isAdded())return;
			if(fragment.isDetached())return;
	    	fragment.progressBar.setVisibility(View.VISIBLE);
			// Each tap starts its own thread, and results come back through the fragment's
			// handler.
			Thread thread = new Thread(new SearchUsersTask(fragment));
			thread.setName("RefreshTagList");
			thread.start();
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentChooseUser.refreshTagList", e);
		}
	}
}
