package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model2.ContentFilter;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Save the settings from the intro activity.
 * 
 *
 */
final class IntroSaveRunnable implements Runnable {
	private ActivityIntro activity;
	
	IntroSaveRunnable(ActivityIntro activity){
		this.activity = activity;
	}
	
	/**
	 * Send the NSFW setting to the server.
	 */
	@Override
	public void run() {
	    // save the NSFW setting
	    // this could take a bit
	    boolean value = activity.nsfwFragment.isHideNsfw();
        String userName = MyApplication.getUserId(activity);
        String password = MyApplication.getPassword(activity);
	    // The setting is sent as the text true or false.
	    ObjectResult result = 
	            WebInterface.userSetAttribute(activity, userName, password, ContentFilter.HIDE_NSFW, String.valueOf(value));
	    Message msg = activity.handler.obtainMessage();
	    // Success needs both no error code and a true value; anything else is reported as a
	    // failure.
	    if(result.code == ErrorCode.NoError && (Boolean)result.value){
	        // the save was successful
	        // we should also update the local setting
	        MyApplication.setHideNsfw(activity, activity.nsfwFragment.isHideNsfw());
	        msg.arg1 = 1;
	    }
	    else{
	        // the save was not successful for some reason
	        Object[] arr = new Object[2];
	        arr[0] = result.code;
	        arr[1] = activity.getString(R.string.error_saving_user_details);
	        msg.obj = arr;
	        msg.arg1 = 0;
	    }
	    // The result goes through the handler so the UI work runs on the handler's thread, not
	    // this one.
	    activity.handler.sendMessage(msg);
	}

}
