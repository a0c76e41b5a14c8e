/*
 * Delivers the tag download result from the worker thread to ChooseTagFragment on the looper
 * thread this handler was created on.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

final class TagListHandler extends Handler {
	
	private ChooseTagFragment fragment;
	
	TagListHandler(ChooseTagFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void handleMessage(Message msg)
	{
    	FragmentActivity activity = null;
		try {
    		if (!fragment.isAdded() 
    				|| fragment.isDetached())
    			return;
    		activity = fragment.getActivity();
			// arg1 0 carries an Object array of ErrorCode and message string, as built by getTags;
			// 1 means the tags are stored and ready to display; other values are ignored.
			switch(msg.arg1) {
			// 0 = Error
			case 0:
				if (activity != null) {
					Object[] params = (Object[])msg.obj;
					ErrorCode code = (ErrorCode)params[0];
					String string = (String)params[1];
					BookWriterTools.showErrorMessage(activity, string, code);
				}
				break;
				// 1 = Success
			case 1:
				fragment.displayTags();
				break;
			}
		}
		catch (Exception err) {
			// The log text includes arg1, arg2 and obj so a failing message can be identified.
			BookWriterTools.logException(activity, "FragmentTags.messageHandler.handleMessage\n" +
					"arg1 = " + String.valueOf(msg.arg1) + 
					"\narg2 = " + String.valueOf(msg.arg2) + 
					"\nObj = " + ((msg.obj == null) ? "NULL" : msg.obj.toString()), err);
		}
	}

}
