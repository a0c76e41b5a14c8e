/*
 * Shows a short toast with the fonts_downloaded string when run; FontDownloader posts it with
 * runOnUiThread from its worker thread.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class FontsDownloadedToast implements Runnable {
	private final Activity activity;
	
	FontsDownloadedToast(Activity activity) {
		super();
		this.activity=activity;
	}
	
	@Override
	public final void run() {
		Toast.makeText(activity,activity.getString(R.string.fonts_downloaded),Toast.LENGTH_SHORT).show();
	}
}
