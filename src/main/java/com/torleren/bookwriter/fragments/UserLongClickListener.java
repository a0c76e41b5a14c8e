package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.model.User;

/**
 * A long press on a collaborator offers to remove that user.
 */
final class UserLongClickListener implements AdapterView.OnItemLongClickListener {
	private CollaborateFragment fragment;

	UserLongClickListener(CollaborateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		boolean processed = false;
        
		if ((fragment.isAdded() == true) && (fragment.isDetached() == false)) {
        	FragmentActivity activity = fragment.getActivity();
        	// position indexes fragment.users, which must be the same list the current adapter was
        	// built from.
        	User user = (User)fragment.users.get(position);
            fragment.removeUser(activity,user);
            processed = true;
	    		
		} 

        // Returning true consumes the long press. When isAdded() is false or isDetached() is true
        // it stays false, and nothing happens.
        return processed;
	}
}
