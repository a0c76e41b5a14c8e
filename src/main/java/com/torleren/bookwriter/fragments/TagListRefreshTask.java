/*
 * Background body of refreshTagList, which fetches tags through getTags off the main thread.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;

final class TagListRefreshTask implements Runnable {
	
	private ChooseTagFragment fragment;
	
	TagListRefreshTask(ChooseTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
    	FragmentActivity activity = null;
		try {
    		// Checked again because the fragment may detach between starting the thread and
    		// running it.
    		if (!fragment.isAdded() 
    				|| fragment.isDetached())
    			return;
    		activity = fragment.getActivity();
			fragment.getTags();
		}
		catch(Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChooseTag.refreshTagList", err);
		}
	}
	
}
