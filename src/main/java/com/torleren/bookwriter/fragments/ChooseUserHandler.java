/*
 * Applies search results to the dialog: message arg1 picks the action. 0 shows an error built from
 * obj, and 1 rebinds the user list from the fragment's users. It reads users, listView,
 * progressBar and avatarRequestListener, which onCreateView and SearchUsersTask set. Any exception
 * is logged together with the message's arg1, arg2 and obj.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.adapters.UserAdapter;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class ChooseUserHandler extends Handler {
    
	ChooseUserHandler(ChooseUserFragment fragment) {
		this.fragment = fragment;
    }
    /** The fragment that execute this handler. */
    private	ChooseUserFragment fragment = null;
    @Override
    public void handleMessage(Message message) {
    	FragmentActivity activity = null;
    	try {
        	// Returns early when isAdded() is false or isDetached() is true, before any view is
        	// touched.
        	if(!fragment.isAdded())return;
        	if(fragment.isDetached())return;
			activity = fragment.getActivity();
	    	switch (message.arg1){
	    	case 0:
		    	if(activity != null){
					// obj is an Object[] of {ErrorCode, message text}, as SearchUsersTask builds
					// it on failure.
					Object[] objs = (Object[])message.obj;
					ErrorCode code = (ErrorCode)objs[0];
					BookWriterTools.showErrorMessage(activity, (String)objs[1], code);
		    	}
	    		break;
    		case 1://Display Users
    			FragmentActivity act = null;
    			try {
    	        	if(!fragment.isAdded())return;
    	        	if(fragment.isDetached())return;
    				act = fragment.getActivity();
    		    	if(act == null)return;
    		        // The scroll position is taken before the adapter is replaced, so the same row
    		        // and pixel offset can be restored afterwards; for example, row 5 scrolled up
    		        // by 20 px gives index 5 and top -20.
    		        int index = 0;
    		        int top = 0;
    		        try{
        		        index = fragment.listView.getFirstVisiblePosition();
            	        View v = fragment.listView.getChildAt(0);
            	        top = (v == null) ? 0 : v.getTop();
    		        }
    		        catch(IllegalStateException e){
    		        }
    		        // A null list means no search has succeeded yet; the list and message are left
    		        // untouched and only the progress bar is hidden.
    		        if(fragment.users != null){
    		        	// An empty result keeps the old adapter but still reaches the no-users
    		        	// message below.
    		        	if(fragment.users.size() > 0)
    		        	{
    		            	// The row layout follows the app theme; both adapters get the avatar
    		            	// listener so rows can load their images.
    		            	if(MyApplication.isLightTheme(fragment.getActivity()))
    		            	    fragment.listView.setAdapter(new UserAdapter(act, R.layout.lv_user_long, 
    		            	    		fragment.users, fragment.avatarRequestListener));
    		            	else
    		            	    fragment.listView.setAdapter(new UserAdapter(act, R.layout.lv_user_long_dark, 
    		            	    		fragment.users, fragment.avatarRequestListener));
    		        	}
        		        try{
        	                fragment.listView.setSelectionFromTop(index, top);
        		        }
        		        catch(IllegalStateException e){
        		        }
    			        // txtMessage shows the not-found text for an empty list and is hidden
    			        // otherwise.
    			        TextView textView = (TextView)fragment.getView().findViewById(R.id.txtMessage);
    		    		if(fragment.users == null || fragment.users.size() == 0){
    		    			textView.setText(act.getString(R.string.no_users_found));
    		    			textView.setVisibility(View.VISIBLE);
    		    		}
    		    		else{
    		    			textView.setVisibility(View.GONE);
    		    		}
    		        }
    		        // Hidden after any display attempt that does not throw, including when users
    		        // is null.
    		        fragment.progressBar.setVisibility(View.GONE);
    			} catch (Exception e) {
    				BookWriterTools.logException(act, "BW.FragmentChooseUser.displayUsers", e);
    			}
    			break;
	    	}
    	}
    	catch(Exception e){
    		// The log text records every field of the message and prints NULL when obj is absent.
    		StringBuilder builder = new StringBuilder("FragmentChooseUser.messageHandler.handleMessage\n");
    		builder.append("arg1 = "); builder.append(String.valueOf(message.arg1)); builder.append('\n');
    		builder.append("arg2 = "); builder.append(String.valueOf(message.arg2)); builder.append('\n');
    		builder.append("Obj = "); 
    		if(message.obj == null) builder.append("NULL"); else builder.append(message.obj.toString());
    		BookWriterTools.logException(activity, builder.toString(), e);
    	}
    }
}
