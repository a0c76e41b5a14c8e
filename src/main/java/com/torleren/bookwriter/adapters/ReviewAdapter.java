/*
 * Binds one Review per row: the reviewer's name and picture, the comment or a reported notice, up
 * to five rating stars, a date whose detail depends on its distance from today, and optional reply
 * and menu buttons. Clicks are handled by the three listeners passed in; the adapter only attaches
 * them and tags the views with the data each one needs. A spacer is shown when the row has a
 * comment or a reply button. Any exception ends binding early and is logged, and the row is
 * returned as far as it got.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ReviewAdapter extends ArrayAdapter {
	private	SimpleDateFormat	timeFormat = null;
	private	SimpleDateFormat	fullDateFormat = null;
	private	SimpleDateFormat	shortDateFormat = null;

	private	int					layoutId = 0;

	private ActionListener		settings = null;
	
	/**
	 * One listener serves all rows, so each handler tells rows apart by the tag getView sets on
	 * its view.
	 */
	private View.OnClickListener 	headerClickListener = null;
	private View.OnClickListener	replyClickListener = null;
	private View.OnClickListener	popupClickListener = null;
	
	/**
	 * Fixed for the adapter's life; when false, no row shows the reply button.
	 */
	private	boolean				showReply = false;

	public ReviewAdapter (Context context, int textViewResourceId, ArrayList objects, ActionListener settings, View.OnClickListener headerClickListener, View.OnClickListener replyClickListener, View.OnClickListener popupClickListener, boolean showReply) {
		super (context, textViewResourceId, objects);
		layoutId = textViewResourceId;
		timeFormat = new SimpleDateFormat ("HH:mm", Locale.getDefault ());
		fullDateFormat = new SimpleDateFormat ("dd MMM yyyy", Locale.getDefault ());
		shortDateFormat = new SimpleDateFormat ("dd MMM", Locale.getDefault ());
		this.settings = settings;
		
		this.headerClickListener = headerClickListener;
		this.replyClickListener = replyClickListener;
		this.popupClickListener = popupClickListener;
		this.showReply = showReply;
		
		timeFormat.setTimeZone (TimeZone.getDefault ());
		shortDateFormat.setTimeZone (TimeZone.getDefault ());
		fullDateFormat.setTimeZone (TimeZone.getDefault ());
	}
	
	/**
	 * Null observers are dropped here instead of reaching ArrayAdapter.
	 */
	@Override
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver (observer);
	    }
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View	view = null;

		try {
			if (convertView == null)
				convertView = LayoutInflater.from (getContext ()).inflate (layoutId, null, false);

			view = convertView;

			LinearLayout	llReviewHeader = (LinearLayout) view.findViewById (R.id.rlReviewHeader);
			TextView txtName = (TextView) view.findViewById (R.id.txtName);
			TextView txtReview = (TextView) view.findViewById (R.id.txtReview);
			TextView txtReviewDate = (TextView) view.findViewById (R.id.txtReviewDate);
			ImageView img1 = (ImageView) view.findViewById (R.id.imgRating1);
			ImageView img2 = (ImageView) view.findViewById (R.id.imgRating2);
			ImageView img3 = (ImageView) view.findViewById (R.id.imgRating3);
			ImageView img4 = (ImageView) view.findViewById (R.id.imgRating4);
			ImageView img5 = (ImageView) view.findViewById (R.id.imgRating5);
			ImageView img_user = (ImageView) view.findViewById (R.id.user_image);
			ImageButton btnReply = (ImageButton) view.findViewById (R.id.btnReply);
			ImageButton btnPopup = (ImageButton) view.findViewById (R.id.btnPopup);
			View viewSpacer = (View) view.findViewById (R.id.spacer);
			
			// Set to true when a comment or the reply button is shown, and read at the end to show
			// or hide the spacer.
			boolean	spacer = false;

			Review review = (Review) getItem (position);
			
			// The header tag is the pair {userId, userName}, the same pair the reply button gets.
			llReviewHeader.setTag (new String [] { review.userId, review.userName });
			
			// A null comment hides both the text and the menu button, so a review with only a
			// rating offers no popup.
			if (review.comment != null) {
				spacer = true;
				
				txtReview.setVisibility (View.VISIBLE);
				btnPopup.setVisibility (View.VISIBLE);
				
				// A reported review shows a fixed string in bold instead of its text; the normal
				// typeface is set again otherwise because rows are reused.
				if (review.reported == false) {
					txtReview.setTypeface (null, Typeface.NORMAL);
					txtReview.setText (review.comment);
				}
				else {
					txtReview.setTypeface (null, Typeface.BOLD);
					txtReview.setText (getContext ().getString (R.string.reported_comment));
				}
			}
			else {
				txtReview.setVisibility (View.GONE);
				btnPopup.setVisibility (View.GONE);
			}
				
			// Stars fill from the first one: rating 3 shows stars 1 to 3 and hides 4 and 5, a
			// rating of 0 or less shows none, and any rating above 5 shows all five.
			if (review.rating >= 5)
				img5.setVisibility (View.VISIBLE);
			else
				img5.setVisibility (View.GONE);
			if (review.rating >= 4)
				img4.setVisibility (View.VISIBLE);
			else
				img4.setVisibility (View.GONE);
			if (review.rating >= 3)
				img3.setVisibility (View.VISIBLE);
			else
				img3.setVisibility (View.GONE);
			if (review.rating >= 2)
				img2.setVisibility (View.VISIBLE);
			else
				img2.setVisibility (View.GONE);
			if (review.rating > 0)
				img1.setVisibility (View.VISIBLE);
			else
				img1.setVisibility (View.GONE);
				
			Calendar	d = review.date;
				
			if (d != null) {
				// The review's own Calendar is read in the device zone, as today is. The formats
				// print in the device zone too.
				review.date.setTimeZone (TimeZone.getDefault ());
				
				Calendar	today = new GregorianCalendar (TimeZone.getDefault ());
				
				// Same day prints HH:mm, another day of this year prints dd MMM, and another year
				// prints dd MMM yyyy.
				if (review.date.get (Calendar.YEAR) == today.get (Calendar.YEAR)) {
					if ((review.date.get (Calendar.MONTH) == today.get (Calendar.MONTH)) && (review.date.get (Calendar.DAY_OF_MONTH) == today.get (Calendar.DAY_OF_MONTH)))
						txtReviewDate.setText (timeFormat.format (review.date.getTime ()));
					else
						txtReviewDate.setText (shortDateFormat.format (review.date.getTime ()));
				}
				else
					txtReviewDate.setText (fullDateFormat.format (review.date.getTime ()));
			}
			
			txtName.setText (review.userName);
			img_user.setTag (review.userId);
			
			// load the user image
			String	fileName = "";

			fileName = review.userId + ".jpg";
			// The picture is asked for by user id with the file name id + ".jpg"; the listener
			// does the loading into img_user.
			settings.onActionSelected (review.userId, fileName, img_user, ImageType.Users, null);

			
			llReviewHeader.setOnClickListener (headerClickListener);
			
			// The reply button carries the same {userId, userName} tag as the header, so both
			// handlers can read it the same way.
			if (showReply) {
				spacer = true;
				btnReply.setVisibility (View.VISIBLE);
				btnReply.setTag (new String [] { review.userId, review.userName });
				btnReply.setOnClickListener (replyClickListener);
			}
			else
				btnReply.setVisibility (View.GONE);
			
			// The popup handler gets the whole Review, unlike the header and reply handlers.
			btnPopup.setTag (review);
			btnPopup.setOnClickListener (popupClickListener);
			
			// Without a comment or a reply button the row has nothing under the header, so the
			// spacer goes away.
			if (spacer)
				viewSpacer.setVisibility (View.VISIBLE);
			else
				viewSpacer.setVisibility (View.GONE);
		} catch (Exception ex) {
			BookWriterTools.logException (getContext (), "BW.AdapterReview.getView", ex);
		}

		return (view);
	}
}
