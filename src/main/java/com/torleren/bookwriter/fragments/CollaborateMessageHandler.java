/*
 * Applies, on the handler's thread, the results that worker threads post for CollaborateFragment.
 * arg1 selects the action. 0 shows an error from an Object[] holding an ErrorCode and a String. 1
 * redraws through showData. 2 rebuilds the user list from fragment.users. 3 switches the controls
 * into collaboration mode after setup. Cases 0, 1 and 3 call hideProgress to clear the busy flag;
 * case 2 leaves it as it is. Any other arg1 value does nothing.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.UserAdapter;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class CollaborateMessageHandler extends Handler {

	private CollaborateFragment fragment;

	CollaborateMessageHandler(CollaborateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		FragmentActivity activity = null;

		// The fragment may have changed state since the message was posted. When isAdded() is false
		// or isDetached() is true, the message is dropped.
		if ((fragment.isAdded() == false) || (fragment.isDetached() == true)) {
    		return;
    	}

		try {
			activity = fragment.getActivity();
			
	    	switch(msg.arg1) {
	    	case 0:
				Object[] params = (Object[]) msg.obj;
				ErrorCode code = (ErrorCode)params[0];
				// NoError is passed as null, so notices that RemoveUserTask sends with NoError
				// show their text without an error code.
				BookWriterTools.showErrorMessage(activity, (String)params[1], code != ErrorCode.NoError ? code: null);
				fragment.hideProgress();
	    		break;
	    	case 1:
				fragment.showData();
				fragment.hideProgress();
        		break;
	    	case 2:
				try {
					if ((fragment.isAdded() == false) || (fragment.isDetached() == true)) {
						return;
					}

					int index = 0;
					int position = 0;
					activity = fragment.getActivity();
					if(activity == null) {
							return;
					}
					// Remember the scroll position so the list stays in place after the adapter is replaced
					try {
						// Saves the first visible row and its pixel offset. For example, row 5
						// with top -20 is restored by setSelectionFromTop(5, -20), keeping a
						// partly scrolled row in place.
						position = fragment.userList.getFirstVisiblePosition();
						View w = fragment.userList.getChildAt(0);
						if(w != null) {
							index = w.getTop();
						}
					}
					catch(IllegalStateException e) {
							
					}
								
					if (fragment.users != null) {
						// Rows use a layout that matches the theme, in the same way the fragment
						// picks its own layout.
						if (MyApplication.isLightTheme(fragment.getActivity()))
							fragment.userList.setAdapter(new UserAdapter(activity,R.layout.lv_user_long, fragment.users, fragment.avatarListener));
						else
							fragment.userList.setAdapter(new UserAdapter(activity,R.layout.lv_user_long_dark, fragment.users, fragment.avatarListener));
						try {
							fragment.userList.setSelectionFromTop(position, index);
						}
						catch(IllegalStateException e) {
								
						}
							
						TextView message = (TextView)fragment.getView().findViewById(R.id.txtMessage);
			            // An empty list shows the no_users text instead of a blank list.
			            if ((fragment.users != null) && (fragment.users.size() != 0)) {
			            	message.setVisibility(View.GONE);
			            }
			            else {
			            	message.setVisibility(View.VISIBLE);
			            	message.setText(activity.getString(R.string.no_users));
			            }
			            
					}
					else {
						// A null users field, which is the state before any download succeeds, is
						// shown the same way as an empty list.
						TextView message = (TextView)fragment.getView().findViewById(R.id.txtMessage);
		            	message.setVisibility(View.VISIBLE);
		            	message.setText(activity.getString(R.string.no_users));
					}
				}
				catch(Exception ex) {	           
					BookWriterTools.logException(activity, "BW.FragmentCollaborate.displayUsers",ex);
				}

				break;
	    	case 3:
	    		// Mirrors the owner branch of showData once the server has created the
	    		// collaboration.
	    		fragment.collaborateButton.setText(activity.getString(R.string.save_settings));
	    		fragment.addButton.setEnabled(true);
	    		fragment.publishUnderSpinner.setEnabled(true);
	    		fragment.onlyOwnerPublishCheckBox.setEnabled(true);
	    		fragment.onlyOwnerUnpublishCheckBox.setEnabled(true);
	    		
				Toast toast = Toast.makeText(activity, activity.getString(R.string.book_collaboration_setup), Toast.LENGTH_SHORT);
				toast.show();
	    		
				fragment.hideProgress();
				break;
	    	}
		}
		catch(Exception ex) {	           
			BookWriterTools.logException(activity, "FragmentCollaborate.messageHandler.handleMessage",ex);
		}
	}
}
