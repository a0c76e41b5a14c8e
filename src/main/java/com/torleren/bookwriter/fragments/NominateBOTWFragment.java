/*
 * Shows the stories returned by storyGetBooksRead as rows of covers, so the user can pick one and
 * nominate it. refreshAllStories starts a worker thread, getStories fetches and filters the list,
 * and displayStories groups it into rows sized by screen width, swaps in locally stored copies and
 * binds a StoryAdapter. Worker tasks share stories, selectedStory, nominating and handler with the
 * UI code, and report through handler messages. Saved state keeps the list and selection, so a
 * recreated view can redisplay without a new fetch.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.adapters.StoryAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

/**
 * Lists stories so the user can pick one to nominate. Worker threads report back by sending
 * messages to handler, and msg.arg1 picks the action in NominateHandler.
 */
public final class NominateBOTWFragment extends Fragment {
	/**
	 * Set by NominateBookTask when its run starts and cleared only when the nomination fails;
	 * nominateBook checks it before starting another thread.
	 */
	boolean nominating = false;
	/**
	 * Raw list of Story objects from the last successful fetch, after filterUnderEighteen; null
	 * means nothing is loaded yet, which displayStories and onViewCreated both treat specially.
	 */
	ArrayList stories = null;
	Story selectedStory = null;
	/**
	 * Checked row in storyList, or INVALID_POSITION when none; it is saved only when valid.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	private View.OnClickListener storyClickListener = new NominateStoryClickListener(this);
	private View.OnClickListener subscribeClickListener = new NominateSubscribeClickListener(this);
	/**
	 * Worker threads report here: arg1 0 carries an Object array of error code and message, 1
	 * follows a fetched list (with arg2 2), and 3 carries a message string.
	 */
	Handler handler = new NominateHandler(this);
	/**
	 * Handed to the adapter so each avatar request loads on its own thread.
	 */
	private ActionListener avatarCallback = new AvatarRequestCallback(this);
	ListView storyList;
	private ProgressBar progressBar;
	Button nominateButton;
	TextView messageText;
	RelativeLayout messagePopup;
	private Button dismissButton;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = null;
		
		try {
			// Every later method that touches storyList, the buttons or the popup relies on these
			// lookups having run first.
			View v  = inflater.inflate(R.layout.fragment_nominate_botw,
					 container, false);
			
			storyList = (ListView)v.findViewById(android.R.id.list);
			nominateButton = (Button)v.findViewById(R.id.btn_nominate);
			progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			messageText = (TextView)v.findViewById(R.id.txtMessage);

			storyList.setDivider(null);
			storyList.setDividerHeight(0);
			
			dismissButton = (Button)v.findViewById(R.id.dismiss);
			messagePopup = (RelativeLayout)v.findViewById(R.id.messagePopup);
			
			nominateButton.setOnClickListener(new FragmentClickListener(this));
			
			// The dismiss listener is attached only when the popup is shown, since a hidden popup
			// needs none.
			if(MyApplication.shouldShowNominatePopup(getActivity())){
				messagePopup.setVisibility(View.VISIBLE);
				dismissButton.setOnClickListener(new ActionClickListener(this));
			}
			else{
				messagePopup.setVisibility(View.GONE);
			}
			
			return v;
		}
		
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.onCreateView", ex);
			// Returning null leaves the fragment with no view.
			return null;
		}
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		
		FragmentActivity activity = null;
		try {
			activity = getActivity();
			
			// Check for saved instance state
			if(savedState != null) {
				// These keys must match the ones written in onSaveInstanceState. Restoring from
				// them redisplays without a new network fetch, unless no list was saved.
				if(savedState.containsKey("activated_position")) {
					setActivatedPosition(savedState.getInt("activated_position"));
				}
				if(savedState.containsKey("mStories")) {
					// The stored value may be null, because onSaveInstanceState stores stories
					// even when it is null. A null list is fetched again below.
					stories = (ArrayList)savedState.getSerializable("mStories");
				}
				if(savedState.containsKey("mSelectedStory")) {
					selectedStory = (Story)savedState.getSerializable("mSelectedStory");
				}
				
				if(stories == null) {
					// The list was not fetched before the state was saved, so fetch it again.
					refreshAllStories();
				}
				else {
					displayStories();
				}
			}
			
			else {
				// A fresh start with no saved state always fetches.
				refreshAllStories();
			}
		}
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.onViewCreated", ex);
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		FragmentActivity activity = null;
		
		try {
			activity = getActivity();
			
			super.onSaveInstanceState(outState);
			
			if(activatedPosition != ListView.INVALID_POSITION) {
				outState.putInt("activated_position", activatedPosition);
			}
			
			// stories and selectedStory are stored even when null, so both keys exist on restore;
			// their contents must be Serializable.
			outState.putSerializable("mStories", stories);
			outState.putSerializable("mSelectedStory", selectedStory);
		}
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.onSaveInstanceState", ex);
		}
	}
	
	/**
	 * Given INVALID_POSITION it unchecks the previously activated row, otherwise it checks the
	 * given row, then records the position. If storyList is not yet set, the exception is logged
	 * and activatedPosition stays unchanged.
	 */
	private void setActivatedPosition(int position) {
		try {
			if(position == ListView.INVALID_POSITION) {
				storyList.setItemChecked(activatedPosition, false);
			}
			
			else {
				storyList.setItemChecked(position, true);
			}
			
			activatedPosition = position;
		}
		catch(Exception ex) {
			BookWriterTools.logException(null, "BW.FragmentNominateBOTW.setActivatedPosition", ex);
		}
	}
	
 	private int getNumBooksWide() {
 		FragmentActivity activity = null;
 		try {
 			if(isAdded() && !isDetached()) {
 				activity = getActivity();
 				// Single-pane layouts halve the usable width, since the factor is then 2.
 				int factor = ((activity instanceof ActivityBookListBase) && ((ActivityBookListBase)activity).isSinglePane()) ? 2 : 1;
				// Number of covers per row, rounded down. For example, with a width of 1080,
				// density 3 and cover width 90, single pane gives 1080 / 2 / 3 / 90 = 2, and
				// otherwise 4.
				int count = (int)Math.floor(BookWriterTools.getDisplayWidth(activity) / factor / BookWriterTools.getDensity(activity) / BookWriterTools.getCoverWidth());
				return count;
 			}
 			
 		}
 		catch(Exception ex) {
 			BookWriterTools.logException(activity, "FragmentNominateBOTW.getNumBooksWide", ex);
 		}
		
		// One column is the fallback when the fragment is detached or the calculation throws.
		return 1;
	}
 	
 	/**
 	 * When online, shows progress and clears the adapter so old rows vanish while the
 	 * RefreshStories thread loads. When offline, reports the lost connection and hides the
 	 * progress bar again.
 	 */
 	public final void refreshAllStories() {
		FragmentActivity activity = null;
		try {
			if(isAdded() && !isDetached()) {
				activity = getActivity();
				if(activity == null) {
					return;
				}
				
				showProgress();
				
				// Only fetch stories when the network is available
				if(BookWriterTools.isNetworkAvailable(activity)) {
					try {
						
						// Display progress bar 
						if(isAdded() && !isDetached()) {
							activity = getActivity();
							
							
							showProgress();
							// Removing the adapter empties the list at once, before the new data
							// arrives.
							storyList.setAdapter(null);
							
							// Retrieve stories
							if(isAdded() && !isDetached()) {
								Thread thread = new Thread(new RefreshStoriesTask(this));
								thread.setName("RefreshStories");
								thread.start();
							}
						}
					}
					catch(Exception ex) {
						BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.refreshStories", ex);
					}
				}
				
				else {
					BookWriterTools.showNetworkNotConnected(activity);
					hideProgress();
				}
			}
		}
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.refreshAllStories", ex);
		}
	}

	/**
	 * Makes the web call synchronously. On NoError it stores the filtered list in stories before
	 * sending arg1 1, so whatever handles the message already sees the new list. On failure it
	 * sends arg1 0 with the error code and the error text.
	 */
	final void getStories(String userId) {
		if(isAdded() && !isDetached()) {
			Activity activity = null;
			try {
				activity = getActivity();
				if(activity != null) {
					if(BookWriterTools.isNetworkAvailable(activity)) {
						Message msg = handler.obtainMessage();
						ListResult result = WebInterface.storyGetBooksRead(activity, userId, MyApplication.getPassword(activity));
						
						if(result.code == ErrorCode.NoError) {
							stories = BookWriterTools.filterUnderEighteen(activity, result.items);
							msg.arg1 = 1;
							msg.arg2 = 2;
						}
						
						else {
							msg.arg1 = 0;
							msg.obj = new Object[] { result.code, activity.getString(R.string.error_getting_stories) };
						}
						
						handler.sendMessage(msg);
					}
					
					else {
						BookWriterTools.showNetworkNotConnected(activity);
						// When offline, the notice is shown and RefreshRunnable is posted to the
						// UI thread rather than run on the calling thread.
						activity.runOnUiThread(new RefreshRunnable(this));
					}
				}
			}
			catch(Exception ex) {
				BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.getStories", ex);
			}
		}
	}

	/**
	 * Rebuilds the adapter from stories while keeping the scroll position. When stories is null it
	 * only shows the message text and leaves the current adapter in place.
	 */
	final void displayStories() {
		FragmentActivity activity = null;
		
		try {
			if(isAdded() && !isDetached()) {
				activity = getActivity();
				if(activity != null) {
					// Save current scroll position, to be restored later
					int firstVisPos = 0;
					int y = 0;
					try {
						// Read now, because replacing the adapter below moves the list back to the
						// top; setSelectionFromTop restores it afterwards.
						firstVisPos = storyList.getFirstVisiblePosition();
						View v = storyList.getChildAt(0);
						y = (v == null) ? 0 : v.getTop();
					}
					catch(IllegalStateException ex) {
						// Scroll position unavailable, keep the defaults
					}
					
					ArrayList rows = new ArrayList();
					ArrayList columns = new ArrayList();
					// Width of each row; see getNumBooksWide.
					int size = getNumBooksWide();
				
					// Group stories into rows of the given width
					if(stories != null) {
						BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
						ArrayList myStories = dbHelper.getStories();
						
						if((stories != null) && (stories.size() > 0)) {
							for(Object obj : stories) {
								Story story = (Story)obj;
								
								// If this story is already stored locally, use the stored object
								Story foundStory = findStory(myStories, story);
								// A match means the story is in the local database, compared by
								// storyId through findStory.
								if(foundStory != null) {
									// Compare tracked fields, see if they differ, and if so, then synchronize
									// with the local database
									boolean different = (story.subscribers != foundStory.subscribers) ||
											(story.averageRating != foundStory.averageRating) ||
											(story.numRatings != foundStory.numRatings) ||
											!BookWriterTools.stringsEqual(story.narration, foundStory.narration) ||
											!BookWriterTools.stringsEqual(story.script, foundStory.script) ||
											!BookWriterTools.stringsEqual(story.userName, foundStory.userName) ||
											!BookWriterTools.stringsEqual(story.language, foundStory.language) ||
											!BookWriterTools.stringsEqual(story.synopsis, foundStory.synopsis) ||
											!BookWriterTools.stringsEqual(story.title, foundStory.title); 
									// Only stories whose tracked fields changed are written back,
									// so unchanged rows cause no database update.
									if(different) {
										foundStory.subscribers = story.subscribers;
										foundStory.averageRating = story.averageRating;
										foundStory.numRatings = story.numRatings;
										foundStory.narration = story.narration;
										foundStory.script = story.script;
										foundStory.userName = story.userName;
										foundStory.language = story.language;
										foundStory.synopsis = story.synopsis;
										foundStory.title = story.title;
										dbHelper.updateStoryStats(foundStory);
									}
									// The local object is shown rather than the fetched one, with
									// its fields brought up to date first.
									columns.add(foundStory);
								}
								
								else {
									// Otherwise this is not a story I'm tracking
									columns.add(story);
								}
								
								// With size 3 and 7 stories, this produces rows of 3 and 3, and
								// the leftover 1 is added after the loop. If size were 0 this
								// never matches, so every story ends up in the trailing row.
								if(columns.size() == size) {
									Story[] array = (Story[])columns.toArray(new Story[0]);
									rows.add(array);
									columns = new ArrayList();
								}
							}
							
							// If the last row does not fill up, still add it
							if(columns.size() > 0) {
								Story[] array = (Story[])columns.toArray(new Story[0]);
								rows.add(array);
								columns = new ArrayList();
							}
						}
					
						int lightlistLayout, darklistLayout;
						int listLayout;
						boolean themeIsDark;
						if(!MyApplication.isLightTheme(this.getActivity())) {
							lightlistLayout = R.layout.lv_story;
							darklistLayout = R.layout.lv_story_dark;
							themeIsDark = true;
						}
						else {
							lightlistLayout = R.layout.lv_story;
							darklistLayout = -1;
							themeIsDark = false;
						}
						// This gives lv_story in the light theme and lv_story_dark otherwise; the
						// -1 value is never selected.
						listLayout = themeIsDark ? darklistLayout : lightlistLayout;
						
						StoryAdapter adapter = new StoryAdapter(activity, this, listLayout, themeIsDark,
								rows, storyClickListener, subscribeClickListener, null, null, size, avatarCallback, selectedStory, false);
						storyList.setAdapter(adapter);
						
						// Restore scroll position, if necessary
						try {
							storyList.setSelectionFromTop(firstVisPos, y);
						}
						catch(IllegalStateException ex) {
							// Ignore if the list cannot be scrolled yet
						}
						TextView txtMessage = (TextView)getView().findViewById(R.id.txtMessage);
						// The empty message shows when the fetched list has no entries after
						// filtering.
						if((stories == null) || (stories.size() == 0)) {
							txtMessage.setVisibility(View.VISIBLE);
						}
						
						else {
							txtMessage.setVisibility(View.GONE);
						}
					}
					else {
						TextView txtMessage = (TextView)getView().findViewById(R.id.txtMessage);
						// With no list loaded, only the message is made visible.
						if(stories == null) {
							txtMessage.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.displayStories", ex);
		}
	}
	
	/**
	 * Returns the first entry in stories whose storyId equals the given story's, or null when the
	 * list is null, has no match, or a comparison throws (for example on a null storyId), in which
	 * case the error is logged.
	 */
	private static Story findStory(ArrayList stories, Story story) {
		try {
			if(stories != null) {
				for(Object obj : stories) {
					Story s = (Story)obj;
					if(s.storyId.equals(story.storyId)) {
						return s;
					}
				}
			}
		}
		catch(Exception ex) {
			BookWriterTools.logException(null, "BW.FragmentNominateBOTW.find", ex);
		}
		
		return null;
	}
	
	/**
	 * Does nothing before onCreateView has set progressBar, and the same holds for hideProgress.
	 */
	private void showProgress() {
		if(progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	final void hideProgress() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends selectedStory.storyId, which NominateStoryClickListener sets before enabling the nominate
	 * button.
	 */
	final void nominateBook() {
		// The flag blocks a new thread only after a running NominateBookTask has set it. On
		// success the activity finishes, so the flag is never cleared in that case.
		if(!nominating) {
			Thread thread = new Thread(new NominateBookTask(this));
			thread.setName("NominatingBook");
			thread.start();
		}
	}
}
