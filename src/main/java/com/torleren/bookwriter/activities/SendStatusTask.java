/*
 * Fetches a message from WebInterface.getMessage. When it is non-null, sends it to the book list
 * activity's handler as obj, with arg1 = 5; a null result sends nothing.
 */
package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model2.WebInterface;

final class SendStatusTask implements Runnable {

	private ActivityBookListBase activity;
	
	SendStatusTask(ActivityBookListBase activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		String message = WebInterface.getMessage(activity);
		if (message != null) {
			Message m = new Message();
			m.arg1 = 5;
			m.obj = message;
			activity.handler.sendMessage(m);
		}
	}
		
}
