/*
 * Shows a short toast with the given message when run; a failure to show it is logged under
 * BW.Tools.showToastFor instead of propagating.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
	private final Activity activity;
	private final String message;
	
	ToastRunnable(Activity activity, String message) {
		super();
		this.activity=activity;
		this.message=message;
	}
	
	@Override
	public final void run() {
		try {
			Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			BookWriterTools.logException(activity,"BW.Tools.showToastFor",e);
		}
	}
}
