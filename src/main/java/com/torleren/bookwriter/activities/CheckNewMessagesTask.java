/*
 * Asks the web interface how many new messages the stored user has and reports the count to the
 * book list activity's handler. The count goes in arg2 of a message with arg1 = 2. Missing
 * credentials or a non-NoError result send nothing, and exceptions are logged.
 */
package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class CheckNewMessagesTask implements Runnable {

	private ActivityBookListBase activity;
	
	CheckNewMessagesTask(ActivityBookListBase activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			String userId = MyApplication.getUserId(activity);
			String passwordHash = MyApplication.getPassword(activity);
			if (userId != null && passwordHash != null) {
				ObjectResult result = WebInterface.userGetNewMessagesCount(activity, userId, passwordHash);
				if (result.code == ErrorCode.NoError) {
					Message msg = activity.handler.obtainMessage();
					msg.arg1 = 2;
					// result.value is cast to Integer and unboxed; a value of another type throws,
					// and the catch below logs it.
					msg.arg2 = (Integer)result.value;
					activity.handler.sendMessage(msg);
				}
			}
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "ActivityBookListBase.checkNewMessages.thread", ex);
		}
	}
	
}
