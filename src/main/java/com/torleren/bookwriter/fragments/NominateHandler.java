/*
 * Applies results from nomination background work to the fragment. The possible actions are error
 * toasts, the fetched story list with its empty-list message, a full refresh, a redisplay with an
 * optional toast, or hiding progress. The fragment must be added and attached or the message is
 * dropped. Each display branch reads the fragment's stories field rather than data carried in the
 * message.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Created with the no-argument Handler constructor when the fragment is built, so messages run on
 * that thread's Looper. msg.arg1 selects the action.
 */
final class NominateHandler extends Handler {
	private NominateBOTWFragment nominateFragment;

	NominateHandler(NominateBOTWFragment fragment) {
		nominateFragment = fragment;
	}

	@Override
	public final void handleMessage(Message msg) {
		FragmentActivity activity = null;

		try {
			if(!nominateFragment.isAdded()) return;
			if(nominateFragment.isDetached()) return;
			activity = nominateFragment.getActivity();
			
			switch(msg.arg1) {
			// obj must be Object[] {ErrorCode, String}. Otherwise the cast throws and the
			// exception is logged.
			case 0: // Error message
				if(activity != null) {
					Object[] messageObjects = (Object[])msg.obj;
					ErrorCode errorCode = (ErrorCode)messageObjects[0];
					String defaultMessage = (String)messageObjects[1];
					
					BookWriterTools.showErrorToast(activity, defaultMessage, errorCode);
					
					// The list is redrawn even after an error, so whatever stories were already
					// held stay visible.
					nominateFragment.displayStories();
					nominateFragment.hideProgress();
				}
				break;
				
			case 1: // Display fetched stories
				nominateFragment.displayStories();
				// Expects stories to have been set by getStories before case 1 is sent.
				if(nominateFragment.stories.size() == 0) {
					// An empty result shows messageText, and any other size hides it with GONE so
					// it takes no layout space.
					nominateFragment.messageText.setVisibility(View.VISIBLE);
				}
				else {
					nominateFragment.messageText.setVisibility(View.GONE);
				}
				
				nominateFragment.hideProgress();
				
				break;
				
			case 2: // Refresh all stories
				// Only refreshAllStories runs here and progress is not hidden; a later case 1 or 4
				// message hides it.
				nominateFragment.refreshAllStories();
				break;
				
			case 3: // Redisplay stories and show message as well
				// Case 3 redraws the list without touching progress or messageText.
				nominateFragment.displayStories();	
				
				// The toast is shown only when obj is a String. Other objects just redisplay the
				// stories.
				if((msg.obj != null) && (msg.obj instanceof String)) {
					Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			case 4: // Hide progress
				// Lets a worker stop the progress indicator without changing the list.
				nominateFragment.hideProgress();
				break;
			}
		}		
		catch(Exception ex) {
			// arg1, arg2 and obj are logged so the failing message can be identified.
			BookWriterTools.logException(activity, "FragmentNominateBOTW.messageHandler.handleMessage\n" +
					"arg1 = " + String.valueOf(msg.arg1) + "\n" +
					"arg2 = " + String.valueOf(msg.arg2) + "\n" +
					"Obj = " + ((msg.obj == null) ? "NULL" : msg.obj.toString()), ex);
		}
	}
}
