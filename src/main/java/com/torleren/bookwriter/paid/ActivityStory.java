/*
 * Shows a story screen and can read the story aloud with the platform text-to-speech engine. The
 * engine is created only in onActivityResult, when a result for request code 7645 reports that
 * voice data passed the check. StoryTtsInitListener then sets ttsReady and queues the speech.
 * onPause stops any speech in progress, and onDestroy stops the engine, shuts it down and drops
 * it. refreshContent opens the author's story list.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.activities.ActivityStoryBase;
import com.torleren.bookwriter.fragments.StoryFragment;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityStory extends ActivityStoryBase {
	TextToSpeech tts = null;
	boolean ttsReady = false;
	
	/**
	 * Built in a field initializer, so it exists before onCreate; it holds a reference to this
	 * activity.
	 */
	private TextToSpeech.OnInitListener initListener = new StoryTtsInitListener(this);	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		setupData(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 7645 is handled here; every other result goes to the base class.
		if (requestCode == 7645) {
			//check to see if text-to-speech installed
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				tts = new TextToSpeech(this, initListener);
				// 1.0 is the normal speech rate, so 0.9 reads slightly slower. It is set right
				// after construction, before the init callback has run.
				tts.setSpeechRate(0.9f);
			} else {
				// missing data, install it
				try {
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					// Any exception here, such as no activity handling the install action, is
					// swallowed. The engine then stays null.
					startActivity(installIntent);
				} catch (Exception e) {
					//ignore
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (tts != null){
			tts.stop();
		}
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			tts.stop();
            tts.shutdown();
            // Nulling the field stops a later onPause or onDestroy from touching the shut-down
            // engine.
            tts = null;
		}
		super.onDestroy();
	}

	@Override
	public final void refreshContent() {
		try {
			String authorName = "";
	    	// The author name comes only from a fragment whose class is exactly StoryFragment, not
	    	// a subclass. It stays empty if there is no such fragment or story.
	    	final Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.detail_container);
	    	if (frag != null && frag.getClass() == StoryFragment.class) {
				Story oldStory = ((StoryFragment)frag).getStory();
				if (oldStory != null){
					authorName = oldStory.userName;
				}
	    	} 
			Intent intent = new Intent(this, ActivityAuthorStories.class);
			// userId is inherited from ActivityStoryBase.
			intent.putExtra("USER_ID", userId);
    		intent.putExtra("USER_NAME", authorName);
			startActivity(intent);
		} catch (Exception e) {
			BookWriterTools.logException(this, "BWPaid.ActivityStory.startAuthorStoriesActivity", e);
		}
	}
}
