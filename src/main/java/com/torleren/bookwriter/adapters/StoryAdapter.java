/*
 * Shows a grid of books as a list of rows: each list item is a Story array that holds one row's
 * books, and getView rebuilds the row by inflating innerLayoutId once per book. Each book shows
 * title, author, subscriber count, a rounded rating picture, a category button and a cover, and
 * its views are tagged with the Story, its id or its category code for the four click listeners
 * passed in. Cover images are requested through the ActionListener; without one, a colour taken
 * from the title fills the cover. setSelectedStory marks one book by object identity and redraws,
 * and a short row is padded so its books keep the width of a full row.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.views.ViewGroupWithContextInfo;

import java.util.ArrayList;

public final class StoryAdapter extends ArrayAdapter {
	private Fragment			fragment = null;
	private ActionListener		settings = null;
	/**
	 * Compared by reference in getView, so an equal but distinct Story object is not marked.
	 */
	private Story				selectedStory = null;

	private	boolean				darkTheme = false;
	private	boolean				registerContextInfo = false;

	private	int					layoutId = R.layout.lv_stories;
	private	int					innerLayoutId = 0;
	/**
	 * Books in a full row; used only to pad rows that hold fewer books.
	 */
	private	int					columnCount = 1;

	private View.OnClickListener 	bookClickListener = null;
	private View.OnClickListener 	subscribeClickListener = null;
	private View.OnClickListener	categoryClickListener = null;
	private View.OnClickListener	reviewsClickListener = null;

	/**
	 * The outer row is always lv_stories, which must contain the stories container and txtTitle;
	 * innerLayoutId must contain a ViewGroupWithContextInfo with id book holding every per-book
	 * view looked up in getView.
	 */
	public StoryAdapter (Context context, Fragment fragment, int innerLayoutId, boolean darkTheme, ArrayList objects, View.OnClickListener bookClickListener, View.OnClickListener subscribeClickListener, View.OnClickListener categoryClickListener, View.OnClickListener reviewsClickListener, int columnCount, ActionListener settings, Story selectedStory, boolean registerContextInfo) {
		super (context, R.layout.lv_stories, objects);
		this.innerLayoutId = innerLayoutId;
		this.darkTheme = darkTheme;
		this.registerContextInfo = registerContextInfo;
		this.bookClickListener = bookClickListener;
		this.subscribeClickListener = subscribeClickListener;
		this.categoryClickListener = categoryClickListener;
		this.reviewsClickListener = reviewsClickListener;
		this.columnCount = columnCount;
		this.fragment = fragment;
		this.settings = settings;
		this.selectedStory = selectedStory;
	}
	
	@Override
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver (observer);
	    }
	}

	/**
	 * Redraws all rows so the mark moves to the new story; passing null leaves no book marked.
	 */
	public void setSelectedStory (Story story) {
		this.selectedStory = story;
		this.notifyDataSetChanged ();
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View	view = null;

		try {
			if (convertView == null)
				convertView = LayoutInflater.from (getContext ()).inflate (layoutId, null, false);

			view = convertView;
			
			// Each item must be a Story array; any other item fails the cast, and the failure is
			// logged.
			Story[]	stories = (Story[]) getItem (position);
			
			LayoutInflater	inflater = LayoutInflater.from (getContext ());
			
			LinearLayout llcontainer = (LinearLayout) view.findViewById (R.id.stories);
			TextView txtTitle = (TextView) view.findViewById (R.id.txtTitle);
			
			txtTitle.setVisibility (View.GONE);
			// The container is emptied and the book views are inflated again on every call, so
			// nothing a book view showed for another row carries over; only the outer row is
			// recycled.
			llcontainer.removeAllViews ();
			
			for (int i=0; i<stories.length; i++) {
				// Inflated against parent for its layout parameters but not attached; it is added
				// to llcontainer further down.
				RelativeLayout	relativeview = (RelativeLayout) inflater.inflate (innerLayoutId, parent, false);
				ViewGroupWithContextInfo rlLayout = (ViewGroupWithContextInfo) relativeview.findViewById (R.id.book);
	
				TextView txtBookName = (TextView) rlLayout.findViewById (R.id.txtBookName);
				TextView txtAuthor = (TextView) rlLayout.findViewById (R.id.txtAuthor);
				TextView txtSubscribers = (TextView) rlLayout.findViewById (R.id.txtSubscribers);
				ImageView img_rating = (ImageView) rlLayout.findViewById (R.id.rating);
				ImageView img_selected = (ImageView) rlLayout.findViewById (R.id.img_selected);
				ImageButton btnSubscribe = (ImageButton) rlLayout.findViewById (R.id.subscribe);
				ImageView img_bookcover = (ImageView) rlLayout.findViewById (R.id.img_bookcover);
				TextView txtNumRatings = (TextView) rlLayout.findViewById (R.id.num_ratings);
				Button btnCategory = (Button) rlLayout.findViewById (R.id.btnCategory);
				RelativeLayout btnReviews = (RelativeLayout) rlLayout.findViewById (R.id.btn_reviews);

				txtBookName.setText (stories [i].title);
				txtAuthor.setText (stories [i].userName);
				txtSubscribers.setText (String.valueOf (stories [i].subscribers));
				
				// Math.round rounds halves upward, so 3.5 becomes 4 and 3.49 becomes 3; values
				// outside 0 to 5 fall back to the empty rating picture.
				int	rating = (int) Math.round (stories [i].averageRating);
				int	ratingResource;
				
				if (darkTheme) {
					switch (rating) {
						case 0: ratingResource = R.drawable.rating_0_dark; break;
						case 1: ratingResource = R.drawable.rating_1_dark; break;
						case 2: ratingResource = R.drawable.rating_2_dark; break;
						case 3: ratingResource = R.drawable.rating_3_dark; break;
						case 4: ratingResource = R.drawable.rating_4_dark; break;
						case 5: ratingResource = R.drawable.rating_5_dark; break;
						default:ratingResource = R.drawable.rating_0_dark; break;
					}
				}
				else {
					switch (rating) {
						case 0: ratingResource = R.drawable.rating_0; break;
						case 1: ratingResource = R.drawable.rating_1; break;
						case 2: ratingResource = R.drawable.rating_2; break;
						case 3: ratingResource = R.drawable.rating_3; break;
						case 4: ratingResource = R.drawable.rating_4; break;
						case 5: ratingResource = R.drawable.rating_5; break;
						default:ratingResource = R.drawable.rating_0; break;
					}
				}
				
				img_rating.setImageResource (ratingResource);
				txtNumRatings.setText (String.valueOf (stories [i].numRatings));
					
				// Click handlers find their book through the Story set as the tag.
				rlLayout.setOnClickListener (bookClickListener);
				rlLayout.setTag (stories [i]);
				
				if (stories [i].synced)
					rlLayout.findViewById (R.id.txtNewVersion).setVisibility (View.VISIBLE);
				
				// Width 0 with weight 1 splits the row evenly between books; each side gets a 5dp
				// margin converted with the screen density, e.g. 10 px at density 2.
				LinearLayout.LayoutParams	params = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				
				params.setMargins ((int) (5 * BookWriterTools.getDensity (getContext ())), (int) (5 * BookWriterTools.getDensity (getContext ())), (int) (5 * BookWriterTools.getDensity (getContext ())), (int) (5 * BookWriterTools.getDensity (getContext ())));
				llcontainer.addView (relativeview, params);
				
				// Registration is per book view, so the fragment's context menu is tied to the
				// book that was pressed.
				if (this.registerContextInfo)
					this.fragment.registerForContextMenu (rlLayout);
				
				// Private stories show the subscribed icon; others show the subscribe icon for the
				// current theme.
				if (stories [i].isPrivate)
					btnSubscribe.setImageResource (R.drawable.ic_subscribed);
				else {
					if (darkTheme)
						btnSubscribe.setImageResource (R.drawable.subscribe_dark);
					else
						btnSubscribe.setImageResource (R.drawable.subscribe);
				}
				
				btnSubscribe.setOnClickListener (this.subscribeClickListener);
				btnSubscribe.setTag (stories [i]);
				
				// The colour from the title shows behind the cover image, and it fills the cover
				// when no image is loaded.
				img_bookcover.setBackgroundColor (BookWriterTools.getColourForText (darkTheme, stories [i].title));
				img_bookcover.setTag (stories [i].storyId);
				
				txtAuthor.setVisibility (View.VISIBLE);
				txtBookName.setVisibility (View.VISIBLE);
				
				// load the book cover, if available
				if (stories [i].hasScript ())
					settings.onActionSelected (stories [i].storyId, stories [i].script, img_bookcover, ImageType.Covers, new View [] { txtAuthor, txtBookName });
				else {
					// Clears any bitmap so only the title colour is shown.
					img_bookcover.setImageBitmap (null);
				}
				
				// The tag is the raw category code; the button text is its name, or the
				// no_category string when there is none.
				btnCategory.setTag (stories [i].narration);
				btnCategory.setOnClickListener (this.categoryClickListener);
					
				if (!stories [i].hasNarration ())
					btnCategory.setText (getContext ().getString (R.string.no_category));
				else
					btnCategory.setText (BookCategory.getNameForCode (stories [i].narration));
						
				// Reference comparison: only the exact object given to setSelectedStory or the
				// constructor is marked.
				if (stories [i] == this.selectedStory)	
					 img_selected.setVisibility (View.VISIBLE);
				else
					img_selected.setVisibility (View.GONE);
				
				btnReviews.setTag (stories [i]);
				btnReviews.setOnClickListener (this.reviewsClickListener);
			}
			
			// A filler view takes the place of the missing books. With columnCount 3 and 2 books
			// it gets weight 1 and 5dp on each side, so margins add up to 30dp as in a full row
			// and the three weights share the rest equally; with 1 book, weight 2 and 10dp on each
			// side give the same widths.
			if (stories.length < columnCount) {
				View viewEmpty = new View (getContext ());
			
				LinearLayout.LayoutParams	params = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.MATCH_PARENT, columnCount - stories.length);
				
				params.setMargins ((columnCount - stories.length) * (int) (5 * BookWriterTools.getDensity (getContext ())), 0, (columnCount - stories.length) * (int) (5 * BookWriterTools.getDensity (getContext ())), 0);
				llcontainer.addView (viewEmpty, params);
			}
		} catch (Exception ex) {
			// Any exception stops the row part way through and is logged; the row is still
			// returned.
			BookWriterTools.logException (getContext (), "BW.AdapterStory.getView", ex);
		}
		
		return (view);
	}
}
