/*
 * Shows one author's profile header and a list of their stories, with a subscribe button for the
 * author. The USER_ID and USER_NAME arguments choose the author. onViewCreated restores the list
 * saved under "mStories" or starts a download thread, and a second thread loads profile details.
 * getStories posts the download result to handler. displayStories groups the stories into rows as
 * wide as getNumBooksWide allows and gives them to a new StoryAdapter. The hosting activity must
 * implement StoriesActionListener, or onAttach throws.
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
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityAuthorStoriesBase;
import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.adapters.StoryAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.MRelativeLayout;

import java.util.ArrayList;

public final class FragmentAuthorStories extends Fragment {

	/**
	 * Holds the attached activity while attached; onDetach points it back at the shared
	 * EmptyListener, so later calls no longer reach the old activity.
	 */
	StoriesActionListener callbacks = defaultCallbacks;
	private ListView storiesList;
	private static StoriesActionListener defaultCallbacks = new EmptyListener();
    /**
     * Height in pixels given to the blank header view that displayStories puts above the stories.
     */
    int headerHeight = 200;
	
    ImageButton subscribeButton;
    /**
     * Recomputed in onViewCreated from the stored favourite authors each time the view is created.
     */
    boolean subscribed = false;
    
	/**
	 * Raw list of Story objects, null until restored or downloaded. getStories replaces it with
	 * the filtered download, and onSaveInstanceState stores it under "mStories".
	 */
	ArrayList stories = null;	
	String userId = null;
	private String userName = null;
	
	/**
	 * Stays null until filled; displayUserDetails writes location and biography only when it is
	 * set.
	 */
	User userDetails = null;

	FrameLayout headerFrame;
	private TextView nameText;
	private ImageView userImage;
	TextView locationText;
	TextView biographyText;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both arguments are optional, and a missing key leaves userId or userName null.
        if (getArguments() != null) {
        	if (getArguments().containsKey("USER_ID")) {
        		this.userId = getArguments().getString("USER_ID");
        	}
        	if (getArguments().containsKey("USER_NAME")) {
        		this.userName = getArguments().getString("USER_NAME");
        	}
        }
    }

	/**
	 * progressBar is only set in onCreateView, so calls made before the view exists are skipped.
	 */
	private void showProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	final void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	private ProgressBar progressBar;
	private MRelativeLayout userProfileLayout;
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_author_stories, container, false);		
        storiesList = (ListView) view.findViewById(android.R.id.list);
        subscribeButton = (ImageButton) view.findViewById(R.id.btnSubscribe);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        userProfileLayout = (MRelativeLayout)view.findViewById(R.id.rl_user_profile);
 	    nameText = (TextView) view.findViewById(R.id.txtName);
	    userImage = (ImageView) view.findViewById(R.id.user_image);
	    locationText = (TextView) view.findViewById(R.id.txtLocation);	    
	    biographyText = (TextView) view.findViewById(R.id.txtBiography);	    
        storiesList.setDivider(null);
        storiesList.setDividerHeight(0);
        // The scroll listener and the size listener both take this fragment, so they can reach its
        // views and fields.
        storiesList.setOnScrollListener(new ScrollVisibilityListener(this));
        userProfileLayout.setOnSizeChangedListener(new AuthorStoriesSizeListener(this));
        subscribeButton.setOnClickListener(new SubscribeClickListener(this));
        return view;
    }    

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = null;
		try{
			activity = getActivity();
			// Restored state reuses the saved list instead of downloading it again. If no list
			// was saved, the stories are downloaded.
			if (savedInstanceState != null) {
				// A bundle can hold "mStories" with a null value when nothing had loaded before
				// saving; stories stays null and the list is downloaded again.
				if (savedInstanceState.containsKey("mStories"))
					stories = (ArrayList) savedInstanceState.getSerializable("mStories");
				if (stories != null)
					displayStories();
				else
					refreshStories();
			} else {
				refreshStories();						
			}
		    // The author counts as subscribed when any favourite author has this userId; a null
		    // userId never matches.
		    ArrayList favouriteAuthors = BookDatabaseHelper.getInstance(activity).getFavouriteAuthors();
		    subscribed = false;
		    for (User user:(ArrayList<User>)favouriteAuthors) {
		    	if (user.userId.equals(userId)) {
		    		subscribed = true;
		    		break;
		    	}
		    }
		    // A subscribed author gets one icon, and an unsubscribed one gets the light or dark
		    // subscribe icon to suit the theme.
		    if (subscribed) {
		        subscribeButton.setImageResource(R.drawable.ic_subscribed);
		    } else {
		    	if (MyApplication.isLightTheme(activity)) {
		    		subscribeButton.setImageResource(R.drawable.subscribe);
		    	} else {
		    		subscribeButton.setImageResource(R.drawable.subscribe_dark);				    		
		    	}				    	
		    }		    
			try{
				// Checked again because the download above may have detached nothing yet but the
				// view must still belong to an added fragment before its views are written.
				if (!isAdded() || isDetached()){
					return;
				}
				activity = getActivity();
		        nameText.setText(userName);
		        // The cached image file is named after the user id, so id 42 looks for 42.jpg.
		        String filename = userId + ".jpg";
		        StoryFragment.loadUserImage(userId, activity, filename, userImage, false);
				// Offline, the name and image are still shown, but the profile details are not
				// loaded and the spinner is hidden.
				if (!BookWriterTools.isNetworkAvailable(activity)) {
					BookWriterTools.showNetworkNotConnected(activity);
					this.hideProgressBar();
					return;
				}
	            Thread t = new Thread(new UserLoader(this, activity));
	            t.setName("GetUserDetails");
	            t.start();		            
				
			} catch (Exception e) {
				BookWriterTools.logException(activity, "BW.FragmentAuthorStories.displayUserHeader", e);
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.onViewCreated", e);
		}
	}
    
    @Override
	public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here means every later callbacks use can assume the activity implements
        // StoriesActionListener.
        if (!(activity instanceof StoriesActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        this.callbacks = (StoriesActionListener) activity;
    }

    @Override
	public final void onDetach() {
        super.onDetach();
        this.callbacks = FragmentAuthorStories.defaultCallbacks;
    }
    
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		FragmentActivity activity = null;
		try{
			activity = getActivity();
			super.onSaveInstanceState(outState);
			// The list must be Serializable for the bundle; the raw ArrayList of stories is stored
			// as it is.
			outState.putSerializable("mStories", stories);
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.onSaveInstanceState", e);
		}		
	}

    // Number of book covers that fit side by side in the list
    private int getNumBooksWide() {
    	FragmentActivity activity = null;
    	try {
	        if (isAdded() && !isDetached()){
	        	activity = getActivity();
	            int columns = 1;
	            // In single pane the width is halved before the division, so fewer covers fit in a
	            // row.
	            if (activity instanceof ActivityBookListBase && ((ActivityBookListBase)activity).isSinglePane())
	            	columns = 2;
	            // Covers per row are the display width split over the columns, converted by
	            // density and divided by the cover width, then floored. For example, 1080 wide, 2
	            // columns, density 2 and cover width 100 give 270 / 100 = 2.7, so 2. The result is
	            // 0 when a cover is wider than the space.
	            int width = (int) (Math.floor(
	                BookWriterTools.getDisplayWidth(activity) / columns / BookWriterTools.getDensity(activity) / BookWriterTools.getCoverWidth()
	            ));
	            return width;
	        } else {
	        	// Without an attached activity there is nothing to measure, so one book per row is
	        	// used, as after an exception.
	        	return 1;
	        }
    	} catch (Exception e) {
    		BookWriterTools.logException(activity, "FragmentAuthorStories.getNumBooksWide", e);
    	}
    	return 1;
    }

    public final void refreshStories() {
    	FragmentActivity activity = null;
		try{
			if (!isAdded() || isDetached()){
                return;
            }
            activity = getActivity();
            // getActivity can return null even after the isAdded check, so nothing is shown or
            // started without an activity.
            if (activity == null) return;
            showProgressBar();
			// Offline, the not-connected toast is shown and the spinner hidden, and nothing is
			// downloaded.
			if (!BookWriterTools.isNetworkAvailable(activity)) {
				BookWriterTools.showNetworkNotConnected(activity);
				this.hideProgressBar();
				return;
			}
			try {
	            if (isAdded() && !isDetached()){
	            	activity = getActivity();
					this.showProgressBar();
	                // Removing the adapter empties the list while the new download runs.
	                storiesList.setAdapter(null);
	                if (isAdded() && !isDetached()){
		                // The download runs off the main thread, and the fragment is checked again
		                // just before starting it.
		                Thread t = new Thread(new AuthorStoriesRefresher(this));
		                t.setName("RefreshStories");
		                t.start();
	                }
	            }
			} catch (Exception e) {
				BookWriterTools.logException(activity, "BW.FragmentAuthorStories.refreshStories", e);
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.getSavedStories", e);
		}		
    }
    /**
     * Receives the download result that getStories posts from its background thread.
     */
    final Handler handler = new AuthorStoriesHandler(this);

    // Downloads the author's stories and reports the result to the handler
    static void getStories(FragmentAuthorStories fragment) {
    	if (fragment.isAdded() && !fragment.isDetached()) {
    		Activity activity = fragment.getActivity();
    		if (activity != null) {
    			try {
    				if (BookWriterTools.isNetworkAvailable(activity)) {
    					// The message is taken from handler before the request so either outcome
    					// can be filled into it.
    					Message message = fragment.handler.obtainMessage();
    					ListResult response = WebInterface.storyGetForUser(activity, fragment.userId);
    					// On success the filtered list replaces stories before the message is
    					// sent, and arg1 = 1 with arg2 = 2 marks the result. On failure arg1 = 0,
    					// and obj carries the error code and the error_getting_stories text.
    					if (response.code == ErrorCode.NoError) {
    						fragment.stories = BookWriterTools.filterUnderEighteen(activity, response.items);
    						message.arg1 = 1;
    						message.arg2 = 2;
    					} else {
    						message.arg1 = 0;
    						message.obj = new Object[]{response.code,
    								activity.getString(R.string.error_getting_stories)};
    					}
    					fragment.handler.sendMessage(message);
    				} else {
    					BookWriterTools.showNetworkNotConnected(activity);
    					fragment.hideProgressBar();
    				}
    			} catch (Exception e) {
    				// When the request throws, the error is logged and no message reaches handler.
    				BookWriterTools.logException(activity, "BW.FragmentAuthorStories.getStories", e);
    			}
    		}
    	}
    }

    final void displayStories() {
    	FragmentActivity activity = null;
		try{
			if (!isAdded() || isDetached()) return;
			activity = getActivity();
            if (activity == null){
                return;
            }
            // The header is added only when the list has none, so repeated calls do not stack
            // headers.
            if (storiesList.getHeaderViewsCount() == 0) {
	            LayoutInflater lf = LayoutInflater.from(activity);
	            headerFrame = (FrameLayout) lf.inflate(R.layout.framelayout, storiesList, false);
	            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
	                AbsListView.LayoutParams.MATCH_PARENT, headerHeight, 1);
	            headerFrame.setLayoutParams(param);
	            headerFrame.setClickable(false);
	            headerFrame.setFocusable(false);
	            storiesList.addHeaderView(headerFrame);
            }            
            // The first visible position and its top offset are read before the adapter is
            // replaced and put back afterwards, so refreshing keeps the scroll place.
            int top = 0;
            int position = 0;
            try {
		        position = storiesList.getFirstVisiblePosition();
		        View firstChild = storiesList.getChildAt(0);
		        top = (firstChild == null) ? 0 : firstChild.getTop();
            } catch (IllegalStateException e) {
            }
            // Stories fill rows of numberPerRow, and a short last row keeps the rest. Five stories
            // at two per row give [s1, s2], [s3, s4] and [s5].
            final ArrayList    storyRows    = new ArrayList();
            final ArrayList <Story> storyRow = new ArrayList <Story> ();
            final int	     numberPerRow = this.getNumBooksWide();
            // With no list at all, nothing is shown and txtMessage keeps its current visibility.
            if (stories != null) {
	            // Group the stories into rows of numberPerRow
	            if (stories != null && stories.size() > 0) {
		            for (Story story : (ArrayList<Story>)stories) {
		                storyRow.add(story);
		                if (storyRow.size() ==  numberPerRow) {
		                    storyRows.add(storyRow.toArray(new Story[0]));
		                    storyRow.clear();
		                }
		            }
		            if (storyRow.size() > 0) {
		                storyRows.add(storyRow.toArray(new Story[0]));
		                storyRow.clear();
		            }
	            }            	
	            // The dark theme swaps in the lv_story_dark row layout and tells the adapter it is
	            // dark.
	            int layoutId = R.layout.lv_story;            
	            boolean dark = false;
			    if (!MyApplication.isLightTheme(getActivity())) {
			    	layoutId = R.layout.lv_story_dark;
			    	dark = true;
	        	}
	            storiesList.setAdapter(new StoryAdapter(activity, this, layoutId, dark, storyRows, onStoryClickListener, onSubscribeClickListener, onUnsubscribeClickListener, onDownloadClickListener, numberPerRow, storyMenuListener, null, false));
	            try {
	            	storiesList.setSelectionFromTop(position, top);
	            } catch (IllegalStateException e) {
	            }			
				TextView txtMessage = (TextView)this.getView().findViewById(R.id.txtMessage);
				// txtMessage is shown only when the list is empty.
				if (stories != null && stories.size() != 0) {
					txtMessage.setVisibility(View.GONE);
				} else {
					txtMessage.setVisibility(View.VISIBLE);
				}
            }
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.displayStories", e);
		}
    }

    /**
     * Shows a toast and unsubscribes from the story on a background thread. Offline, it shows the
     * not-connected toast instead.
     */
    static void unsubscribeStory(FragmentAuthorStories fragment, Story story) {
    	// Runs only while the fragment is attached; the unsubscribing toast appears before the
    	// thread starts.
    	if (fragment.isAdded() && !fragment.isDetached()) {
    		Activity activity = fragment.getActivity();
    		if (BookWriterTools.isNetworkAvailable(activity)) {
    			Toast.makeText(activity, activity.getString(R.string.unsubscribing_story),
    					Toast.LENGTH_SHORT).show();
    			Thread t = new Thread(new UnsubscribeStoryTask(fragment, story));
    			t.setName("Unsubscribe Story");
    			t.start();
    		} else {
    			BookWriterTools.showNetworkNotConnected(activity);
    			fragment.hideProgressBar();
    		}
    	}
    }

    /**
     * Subscribes to the story on a background thread, with no toast. Offline, it shows the
     * not-connected toast instead.
     */
    static void subscribeStory(FragmentAuthorStories fragment, Story story) {
    	// Same checks as unsubscribeStory, but no toast is shown before the thread starts.
    	if (fragment.isAdded() && !fragment.isDetached()) {
    		FragmentActivity activity = fragment.getActivity();
    		if (BookWriterTools.isNetworkAvailable(activity)) {
    			Thread t = new Thread(new SubscribeStoryRunnable(fragment, story));
    			t.setName("Subscribe Story");
    			t.start();
    		} else {
    			BookWriterTools.showNetworkNotConnected(activity);
    			fragment.hideProgressBar();
    		}
    	}
    }

    static void displayUserDetails(FragmentAuthorStories fragment) {
    	FragmentActivity activity = null;
    	try {
    		if (fragment.isAdded() && !fragment.isDetached()) {
    			activity = fragment.getActivity();
    			// Reads userDetails as it is now, so it shows nothing until the details have been
    			// loaded into the field.
    			if (fragment.userDetails != null) {
    				fragment.locationText.setText(fragment.userDetails.location);
    				fragment.biographyText.setText(fragment.userDetails.biography);
    			}
    		}
    	} catch (Exception e) {
    		BookWriterTools.logException(activity, "BW.FragmentAuthorStories.displayUserDetails", e);
    	}
    }

    static void loadUserProfile(FragmentAuthorStories fragment, String profileUserId, String profileUserName) {
    	// A null profile id does nothing; otherwise only an ActivityAuthorStoriesBase host is
    	// asked to open the author.
    	if (profileUserId != null) {
    		FragmentActivity activity = null;
    		try {
    			if (fragment.isAdded() && !fragment.isDetached()) {
    				activity = fragment.getActivity();
    				if (activity instanceof ActivityAuthorStoriesBase) {
    					((ActivityAuthorStoriesBase) activity).onAuthorSelected(profileUserId, profileUserName);
    				}
    			}
    		} catch (Exception e) {
    			BookWriterTools.logException(activity, "FragmentAuthorStories.loadUserProfile", e);
    		}
    	}
    }

    /**
     * These listeners are built with the fragment. displayStories passes every one except
     * onMoreClickListener to each StoryAdapter it creates.
     */
    final ActionListener storyMenuListener = new AuthorStoriesAvatarListener(this);
    
    View.OnClickListener onDownloadClickListener = new AuthorStoriesReviewClickListener(this);
    
    private View.OnClickListener onUnsubscribeClickListener = new AuthorStoriesCategoryClickListener(this);

    private View.OnClickListener onSubscribeClickListener = new AuthorStoriesSubscribeClickListener(this);

    private View.OnClickListener onStoryClickListener = new AuthorStoryClickListener(this);
    
    View.OnClickListener onMoreClickListener = new AuthorStoriesUserClickListener(this);
    
}
