/*
 * Gets or creates the user through BookWriterTools. Only when that returns ErrorCode.NoError does
 * it send a message with arg1 = 1 to the activity's handler; any other result sends nothing.
 */
package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

final class CheckArchiveStatusTask implements Runnable {

	private ActivityBookListBase activity;
	
	CheckArchiveStatusTask(ActivityBookListBase activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (BookWriterTools.getOrCreateUser(activity).code == ErrorCode.NoError) {
			Message msg = activity.handler.obtainMessage();
			msg.arg1 = 1;
			activity.handler.sendMessage(msg);
		}
	}
	
}
