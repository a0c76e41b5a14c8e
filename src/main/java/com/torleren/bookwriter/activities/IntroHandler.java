package com.torleren.bookwriter.activities;

import android.os.Handler;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Handle UI updates from the async save thread in the intro class
 * 
 *
 */
final class IntroHandler extends Handler {
	private ActivityIntro activity;
	
	IntroHandler(ActivityIntro activity){
		super();
		this.activity = activity;
	}
	
	// handle the result of the content filter save
    @Override
    public void handleMessage(final Message msg) {
    	try{
    		// arg1 is the result flag set by IntroSaveRunnable: 0 carries an error code and
    		// message in obj, and 1 means saved.
    		switch(msg.arg1){
    		case 0: // an error occurred
    			// obj must be a two-element array of ErrorCode then String; other shapes throw and
    			// are logged together with arg1 and obj.
    			Object[] arr = (Object[])msg.obj;
    			ErrorCode errorCode = (ErrorCode)arr[0];
    			String message = (String)arr[1];
    			BookWriterTools.showErrorToast(activity, message, errorCode);
    			break;
    		case 1: // success
    			// announce success and finish
    			activity.finishIntro();
    			break;
    		default:
    			// not handled
    			break;
    		}
    	}
    	catch(Exception e){
    		BookWriterTools.logException(activity, "error_saving_user_details.messageHandler.handleMessage" + 
    				"\narg1 = " + String.valueOf(msg.arg1) +
					"\nObj = " + (msg.obj == null ? "NULL" : msg.obj.toString()), e);
    	}
    }
}
