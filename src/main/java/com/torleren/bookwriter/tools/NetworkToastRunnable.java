/*
 * Shows a short toast with the network_not_connected string when run; as a Runnable it can be
 * passed to runOnUiThread from a worker thread.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class NetworkToastRunnable implements Runnable {
	private final Activity activity;
	
	NetworkToastRunnable(Activity activity) {
		super();
		this.activity=activity;
	}
	
	@Override
	public final void run() {
		Toast.makeText(activity,activity.getString(R.string.network_not_connected),Toast.LENGTH_SHORT).show();
	}
}
