/*
 * Text-to-speech init callback for a chapter detail activity. On success it marks the engine ready
 * through the static setTtsReady and then calls refreshNames; on error it shows a long toast.
 */
package com.torleren.bookwriter.paid;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

final class ChapterDetailTtsInitListener implements TextToSpeech.OnInitListener {
	private ActivityChapterDetail detail;
	
	ChapterDetailTtsInitListener(ActivityChapterDetail activityChapterDetail) {
		detail = activityChapterDetail;
	}

	@Override
	public final void onInit(int status) {
        // setTtsReady runs before refreshNames. Statuses other than SUCCESS and ERROR cause
        // no action.
        if (status == TextToSpeech.SUCCESS) { // success
            ActivityChapterDetail.setTtsReady(detail);
            detail.refreshNames();
        } else if (status == TextToSpeech.ERROR) {
	    	// The toast uses the activity as its context, so it appears over that screen.
	    	Toast.makeText(detail, "Error occurred while initializing Text-To-Speech engine", Toast.LENGTH_LONG).show();
        }
	}
}
