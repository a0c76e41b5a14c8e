/*
 * Starts a subscribe or unsubscribe for the story behind a tapped button on the nomination screen,
 * each on its own named thread, after checking that the network is available. With no network, the
 * user is told so and the fragment's progress is hidden instead. NominateUnsubscribeTask reports
 * its result back through the fragment's handler.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Story.isPrivate is treated as meaning already subscribed. A click unsubscribes such a story and
 * subscribes any other.
 */
final class NominateSubscribeClickListener implements View.OnClickListener {
	private NominateBOTWFragment nominateFragment;
	
	NominateSubscribeClickListener(NominateBOTWFragment fragment) {
		nominateFragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		
		try {
			if(nominateFragment.isAdded() && !nominateFragment.isDetached()) {
				activity = nominateFragment.getActivity();
				// The tag must be a Story. A wrong type throws ClassCastException and a missing
				// tag throws NullPointerException at isPrivate, and both are logged below.
				Story tempStory = (Story)v.getTag();
				
				if(tempStory.isPrivate) {
					// This story is already subscribed, so perform unsubscribe action
					if(nominateFragment.isAdded() && !nominateFragment.isDetached()) {
						activity = nominateFragment.getActivity();
						
						// Check if network is available first
						if(BookWriterTools.isNetworkAvailable(activity)) {
							// The toast appears before the thread starts, so the user sees it even
							// if the request later fails.
							Toast.makeText(activity, activity.getString(R.string.unsubscribing_story), Toast.LENGTH_SHORT).show();
							// Uses NominateUnsubscribeTask with this fragment. UnsubscribeStoryTask
							// takes a FragmentAuthorStories instead.
							Thread thread = new Thread(new NominateUnsubscribeTask(nominateFragment, tempStory));
							// Naming the thread makes it identifiable in thread dumps and logs.
							thread.setName("Unsubscribe Story");
							thread.start();
						}
						
						else {
							// When offline, no thread is started. The not-connected toast is shown and
							// the progress bar hidden.
							BookWriterTools.showNetworkNotConnected(activity);
							nominateFragment.hideProgress();
						}
					}
				}
				
				else {
					// This story is not yet subscribed, so subscribe
					if(nominateFragment.isAdded() && !nominateFragment.isDetached()) {
						activity = nominateFragment.getActivity();
						
						// Check if network is available first
						if(BookWriterTools.isNetworkAvailable(activity)) {
							// No toast is shown before subscribing. The success toast comes from
							// handler case 3.
							Thread thread = new Thread(new SubscribeStoryTask(nominateFragment, tempStory));
							thread.setName("Subscribe Story");
							thread.start();
						}
						
						else {
							BookWriterTools.showNetworkNotConnected(activity);
							nominateFragment.hideProgress();
						}
					}
				}
			}
		}
		catch(Exception ex) {
			// activity holds whatever getActivity last returned, or null if the failure came
			// first.
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.mOnSubscribeClickListener.onClick", ex);
		}
	}	
}
