/*
 * Shows a long toast with the database error string when run. The context must be an Activity,
 * because run casts it before reading the string.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class DbErrorToastRunnable implements Runnable {

	private final Context context;

	DbErrorToastRunnable(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Toast.makeText(context, ((Activity) context).getString(R.string.dberror), Toast.LENGTH_LONG).show();
	}
}
