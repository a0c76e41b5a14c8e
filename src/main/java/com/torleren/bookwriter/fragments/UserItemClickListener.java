package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.activities.ActivityCollaborateBase;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Adds the clicked user to the host activity, then dismisses the fragment.
 */
final class UserItemClickListener implements AdapterView.OnItemClickListener {
    
	UserItemClickListener(ChooseUserFragment fragment) {
		this.fragment = fragment;
	}
    /** The fragment that execute this listener. */
    private	ChooseUserFragment fragment = null;
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    	FragmentActivity activity = null;
		try {
        	if(!fragment.isAdded())return;
        	if(fragment.isDetached())return;
			activity = fragment.getActivity();
			// position indexes users directly, so users must still be the list the adapter was
			// built from.
			User user = (User)fragment.users.get(position);
			// A host that is not an ActivityCollaborateBase gets no user, but the fragment is still
			// dismissed.
			if(activity instanceof ActivityCollaborateBase)
				((ActivityCollaborateBase)activity).addUser(user);
			fragment.dismiss();
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentChooseUser.mOnItemClickListener", e);
		}
    }
}
