package com.torleren.bookwriter.activities;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Displays a message given from inside the message handler
 */
final class BookListMessageHandler extends Handler{

    /// <summary> The activity currently using this handler. </summary>
    private ActivityBookListBase activity;

    /// <summary>
    /// Construct a handler object with a reference to the activity.
    /// </summary>
    /// <param name="theActivity"></param>
    BookListMessageHandler(ActivityBookListBase theActivity) {
        activity = theActivity;
    }
    
    @Override
    public final void handleMessage(Message message) {
        try{
	      	// arg1 selects the action; unknown codes are ignored, and any cast failure is caught
	      	// below.
	      	switch (message.arg1){
	      		case 0: {
		            // Code 0 expects obj to be an Object[] holding the ErrorCode first and the
		            // message text second.
		            Object[] messageObject = (Object[])message.obj;
		            ErrorCode errorCode = (ErrorCode)messageObject[0];
		            String baseMessage = (String)messageObject[1];
		            BookWriterTools.showErrorToast(activity, baseMessage, errorCode);
	      			break;
	      		}
	      		case 1: {
	      			activity.reloadBooks();
	      			break;
	      		}
	      		case 2: {
	      			// Code 2 carries the count of new messages in arg2.
	      			ActivityBookListBase.showNewMessages(activity, message.arg2);
	      			break;
	      		}
	      		case 3: {
	      			activity.reloadBooks();
	      	        BookWriterTools.showErrorToast(activity, activity.getString(R.string.collaborations_setup), null);
	      			break;
	      		}
	      		case 4: {
	      			activity.reloadBooks();
	      			break;
	      		}
	      		case 5: {
	      			// Code 5 expects obj to be the progress text as a String.
	      			String updateProgress = (String)message.obj;
	      			activity.messageButton.setText(updateProgress);
	      			activity.messageButton.setVisibility(View.VISIBLE);
	      			break;
	      		}
	      	}
        }
        catch (Exception ex){
        	BookWriterTools.logException(activity, "ActivityBookListBase.messageHandler.handleMessage", ex);
        }
    }
}
