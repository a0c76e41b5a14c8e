/*
 * When the story screen's text-to-speech engine finishes starting, marks it ready and reads aloud
 * the story shown in the detail container. The text is split into pieces with
 * ChapterDetailFragment.SENTENCE_SPLIT, and each piece is queued followed by a 200 ms silence. Any
 * exception during this is logged, not thrown. An ERROR status shows a toast; other statuses do
 * nothing.
 */
package com.torleren.bookwriter.paid;

import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.StoryFragment;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

final class StoryTtsInitListener implements TextToSpeech.OnInitListener {

	private ActivityStory story;

	StoryTtsInitListener(ActivityStory activityStory) {
		story = activityStory;
	}
	
	@Override
	public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) { // success
        	story.ttsReady = true;
            try {
                // playString
            	if (story.tts != null && story.ttsReady) {
            		final Fragment frag = story.getSupportFragmentManager().findFragmentById(R.id.detail_container);
                	// Only a fragment of exactly class StoryFragment is read; otherwise nothing is
                	// spoken and no toast appears.
                	if (frag != null && frag.getClass() == StoryFragment.class) {
        				Story oldStory = ((StoryFragment)frag).getStory();
        				String text = oldStory.getTextForSpeech(story);
        				String[] splitText = text.split(ChapterDetailFragment.SENTENCE_SPLIT);
        				for (String string : splitText) {
        	                // QUEUE_ADD appends to the queue, so the pieces and pauses play in
        	                // order after anything already queued.
        	                story.tts.speak(string, TextToSpeech.QUEUE_ADD, null);
							//add a short pause after each part
							story.tts.playSilence(200, TextToSpeech.QUEUE_ADD, null);
						}
                        // The toast appears once everything is queued, not when speech finishes.
                        Toast.makeText(story, story.getString(R.string.speech_started), Toast.LENGTH_SHORT).show();
                	}
            	}
            } catch (Exception e) {
            	BookWriterTools.logException(story, "BW.ActivityStory.playString", e);
            }
        } else if (status == TextToSpeech.ERROR) {
	    	Toast.makeText(story, "Error occurred while initializing Text-To-Speech engine", Toast.LENGTH_LONG).show();
        }
	}

}
