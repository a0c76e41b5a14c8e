package com.torleren.bookwriter.paid;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

final class ChapterListTtsInitListener implements TextToSpeech.OnInitListener {

	private ActivityChapterList chapterList;

	ChapterListTtsInitListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onInit(int status) {
        // The ready flag is set before saveDetail. Statuses other than SUCCESS and ERROR cause no
        // action.
        if (status == TextToSpeech.SUCCESS) { // success
            chapterList.textToSpeechReady = true;
            chapterList.saveDetail();
        } else if (status == TextToSpeech.ERROR) {
	    	Toast.makeText(chapterList, "Error occurred while initializing Text-To-Speech engine", Toast.LENGTH_LONG).show();
        }
	}
}
