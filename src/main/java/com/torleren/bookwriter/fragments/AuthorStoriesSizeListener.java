/*
 * Builds and shows a story overview dialog, and separately tracks the author stories header
 * height. showOverview fills an inflated overview layout from a Story and hands the cover to the
 * supplied loader. It then shows the dialog with an open button wired to ConfirmClickListener and
 * loads tags on a background thread. onSizeChanged copies the measured header height into the
 * owning FragmentAuthorStories and resizes its header frame to match.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.views.OnSizeChangedListener;

public final class AuthorStoriesSizeListener implements OnSizeChangedListener {
	
	/**
	 * Owning fragment; onSizeChanged writes its headerHeight and headerFrame fields directly.
	 */
	private FragmentAuthorStories authorStories;
	
	AuthorStoriesSizeListener(FragmentAuthorStories authorStories) {
		this.authorStories = authorStories;
	}

	public static void showOverview(Activity activity, Story story, boolean isFavorite, ActionListener imageLoader, View.OnClickListener openUserClickListener, StoriesActionListener storiesListener, View.OnClickListener reviewClickListener) {
		View layout = activity.getLayoutInflater().inflate(R.layout.fragment_overview, null);
		TextView txtAuthor = (TextView)layout.findViewById(R.id.txtAuthor);
		ImageView imgCover = (ImageView)layout.findViewById(R.id.imgCover);
		ImageView imgUser = (ImageView)layout.findViewById(R.id.img_user_profile);
		TextView txtSynopsis = (TextView)layout.findViewById(R.id.txtSynopsis);
		TextView txtAgeRating = (TextView)layout.findViewById(R.id.txtAgeRating);
		TextView txtWordCount = (TextView)layout.findViewById(R.id.txtWordCount);
		LinearLayout rating = (LinearLayout)layout.findViewById(R.id.rating);
		ImageView imgRating1 = (ImageView)layout.findViewById(R.id.imgRating1);
		ImageView imgRating2 = (ImageView)layout.findViewById(R.id.imgRating2);
		ImageView imgRating3 = (ImageView)layout.findViewById(R.id.imgRating3);
		ImageView imgRating4 = (ImageView)layout.findViewById(R.id.imgRating4);
		ImageView imgRating5 = (ImageView)layout.findViewById(R.id.imgRating5);
		LinearLayout tags = (LinearLayout)layout.findViewById(R.id.tags);
		
        txtAuthor.setText(story.userName);
        // The cover view carries the story id and the user image carries the id and name pair, so
        // listeners on these views can read them back from the tag.
        imgCover.setTag(story.storyId);
        imgUser.setTag(new String[]{story.userId, story.userName});
        txtSynopsis.setText(story.synopsis);
        String ageRating = activity.getString(R.string.all_ages);
        // Age rating 0 shows Unspecified, 1 keeps the all_ages string, and any other value is
        // shown with a plus, so 13 becomes 13+.
        switch (story.ageRating) {
        case 0:
        	ageRating = "Unspecified";
        	break;
        case 1:
        	break;
        default:
        	ageRating = "" + story.ageRating + "+";
        }
        txtAgeRating.setText(ageRating);
        txtWordCount.setText(story.pageCount + " " + activity.getString(R.string.words));
        // Without a script the cover is hidden instead of loaded.
        if (story.hasScript()) {
        	imageLoader.onActionSelected(story.storyId, story.script, imgCover, ImageType.Covers, null);
        }
        else {
        	imgCover.setVisibility(View.GONE);
        }
        
        StoryFragment.loadUserImage(story.userId, activity, story.userId + ".jpg", imgUser, false);
        imgUser.setOnClickListener(openUserClickListener);
        // Stars are shown cumulatively from the rounded average: 3.6 rounds to 4 and shows stars 1
        // to 4, anything below 0.5 rounds to 0 and hides all five, and values above 5 still show
        // only five.
        int ratingValue = (int) Math.round(story.averageRating);
        if (ratingValue >= 5) {
        	imgRating5.setVisibility(View.VISIBLE);
        }
        else {
        	imgRating5.setVisibility(View.GONE);
        }
        if (ratingValue >= 4) {
        	imgRating4.setVisibility(View.VISIBLE);
        }
        else {
        	imgRating4.setVisibility(View.GONE);
        }
        if (ratingValue >= 3) {
        	imgRating3.setVisibility(View.VISIBLE);
        }
        else {
        	imgRating3.setVisibility(View.GONE);
        }
        if (ratingValue >= 2) {
        	imgRating2.setVisibility(View.VISIBLE);
        }
        else {
        	imgRating2.setVisibility(View.GONE);
        }
        if (ratingValue > 0) {
        	imgRating1.setVisibility(View.VISIBLE);
        }
        else {
        	imgRating1.setVisibility(View.GONE);
        }
        // The rating row carries the whole Story as its tag for the review click listener.
        rating.setTag(story);
        rating.setOnClickListener(reviewClickListener);
        
        BookWriterTools.showMessageBoxWithCustomView(activity,
				 story.title,
				 layout,
				 activity.getString(R.string.open), 
				 new ConfirmClickListener(storiesListener, story, isFavorite),
				 activity.getString(R.string.cancel));
        
        // Tags are fetched on a separate thread into the tags layout after the dialog has been
        // shown.
        Thread thread = new Thread(new TagLoader(activity, story, tags));
		thread.setName("Get Tags");
		thread.start();
	}

	@Override
	public final void onSizeChanged(int w, int h) {
		
    	// Declared outside the try so the catch can pass whatever activity was obtained, possibly
    	// null, to the logger.
    	FragmentActivity activity = null;
		try {
    		// Skip the resize when the fragment is not attached, since its activity and views may
    		// be gone.
    		if (!authorStories.isAdded() 
    				|| authorStories.isDetached())
    			return;
    		activity = authorStories.getActivity();
			authorStories.headerHeight = h;
			if (authorStories.headerFrame != null) {
				// Full width with the reported height, so the header frame matches h; the height
				// is stored even when the frame does not exist yet.
				AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h, 1);
				authorStories.headerFrame.setLayoutParams(headerParams);
	    	}
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.onSizeChanged", err);
		}			
	}
	
}
