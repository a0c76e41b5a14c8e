/*
 * Background task that fetches the server's list of font keys, downloads each key not among the
 * locally available fonts, and, if showErrors is set, reports the outcome in a toast. The success
 * toast is posted with runOnUiThread, failures go through BookWriterTools.showErrorToast, and any
 * exception is logged instead of thrown.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;

import java.util.ArrayList;

final class FontDownloader implements Runnable {
	private final Activity activity;
	private final boolean showErrors;
	
	FontDownloader(Activity activity, boolean showErrors) {
		super();
		this.activity=activity;
		this.showErrors=showErrors;
	}
	
	@Override
	public final void run() {
		boolean found;
		boolean allDownloaded;
		
		try {
			ListResult<String> result=WebInterface.fontsGet(activity);
			if(result.code==ErrorCode.NoError) {
				ArrayList<FontEntry> fonts=BookWriterTools.getAvailableFonts(activity);
				allDownloaded=true;
				// download every server font that is not available locally yet
				for(String key:result.items) {
					found=false;
					for(FontEntry font:fonts) {
						if(key.equals(font.key)) {
							found=true;
							break;
						}
					}
					// Short-circuiting means downloadFont is called only for missing keys; one
					// failed download marks the batch as failed but later keys are still tried.
					if(!found&&!BookWriterTools.downloadFont(activity,key))
						allDownloaded=false;
				}
				
				if(showErrors) {
					if(allDownloaded) activity.runOnUiThread(new FontsDownloadedToast(activity));
					else BookWriterTools.showErrorToast(activity,activity.getString(R.string.error_downloading_fonts),ErrorCode.GeneralError);
				}
			} else {
				// A failed list request reports the server's own error code rather than
				// GeneralError.
				if(showErrors)
					BookWriterTools.showErrorToast(activity,activity.getString(R.string.error_downloading_fonts),result.code);
			}
		} catch(Exception e) {
			BookWriterTools.logException(activity,"BW.Tools.downloadFonts",e);
		}
	}
}
