/*
 * Fills one list row per StoryMessage: the name and text go straight into the row, the user
 * picture is requested through the ActionListener, and the time label is picked from three date
 * formats by how far the message lies from today. getView does the whole bind inside one try
 * block, so any failure is logged and the row comes back bound only up to that point, or null if
 * inflation itself failed. The row and the picture carry tags that click handlers can read.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.StoryMessage;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Binds StoryMessage rows. The layout passed in must contain txtUserName, txtMessage, txtTime,
 * my_user_image and other_user_image.
 */
public final class MessageAdapter extends ArrayAdapter {
	/**
	 * Built once per adapter with the device locale and the time zone current at construction, so
	 * a later zone change does not reach them.
	 */
	private	SimpleDateFormat	timeFormat;
	private	SimpleDateFormat	fullDateFormat;
	private	SimpleDateFormat	shortDateFormat;

	private	int				layoutId = 0;

	/**
	 * Receives every picture request; getView passes it a user id, a file name, the target
	 * ImageView and ImageType.Users.
	 */
	private ActionListener	settings = null;

	/**
	 * textViewResourceId is used as the whole row layout, so it must be a layout id, not a
	 * TextView id.
	 */
	public MessageAdapter(Context context, int textViewResourceId, ArrayList objects, ActionListener settings) {
		super(context, textViewResourceId, objects);
		layoutId = textViewResourceId;
		timeFormat = new SimpleDateFormat ("HH:mm", Locale.getDefault ());
		fullDateFormat = new SimpleDateFormat ("dd MMM yyyy", Locale.getDefault ());
		shortDateFormat = new SimpleDateFormat ("dd MMM", Locale.getDefault ());
		this.settings = settings;
		
		timeFormat.setTimeZone (TimeZone.getDefault ());
		shortDateFormat.setTimeZone (TimeZone.getDefault ());
		fullDateFormat.setTimeZone (TimeZone.getDefault ());
	}
	
	/**
	 * Only non-null observers are passed on to ArrayAdapter; a null one is ignored.
	 */
	@Override
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver (observer);
	    }
	}

	/**
	 * Reuses convertView when one is given; otherwise it inflates layoutId without attaching it to
	 * parent.
	 */
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View	view = null;

		try {
			if (convertView == null)
				convertView = LayoutInflater.from (getContext ()).inflate (layoutId, null, false);

			view = convertView;

			TextView txtUserName = (TextView) view.findViewById (R.id.txtUserName);
			TextView txtMessage = (TextView) view.findViewById (R.id.txtMessage);
			TextView txtTime = (TextView) view.findViewById (R.id.txtTime);
			ImageView img_user = (ImageView) view.findViewById (R.id.my_user_image);
			ImageView other_img_user = (ImageView) view.findViewById (R.id.other_user_image);
			
			// The other user's picture slot is hidden in every row, so only my_user_image is ever
			// shown.
			other_img_user.setVisibility (View.GONE);

			StoryMessage message = (StoryMessage) getItem (position);
			
			// The row tag is a three-element array in the order story id, user id, user name, and
			// readers of the tag depend on that order.
			view.setTag (new String [] { message.storyId, message.userId, message.userName });
			img_user.setTag (message.userId);
			txtUserName.setText (message.userName);
			txtMessage.setText (message.message);
			
			// load the user image
			String	fileName = "";

			fileName = message.userId + ".jpg";
			// The file name is the user id plus ".jpg", so user "42" asks for "42.jpg"; the
			// listener, not this adapter, fetches the image into img_user.
			settings.onActionSelected (message.userId, fileName, img_user, ImageType.Users, null);

			if (message.date != null) {
				// The message's own Calendar is read in the device zone, so the year, month and
				// day compared below are in the same zone as today.
				message.date.setTimeZone (TimeZone.getDefault ());
				
				Calendar	today = new GregorianCalendar (TimeZone.getDefault ());
				
				// Same year and same month and day shows only hour and minute; same year on
				// another day shows day and month; any other year also adds the year.
				if (message.date.get (Calendar.YEAR) == today.get (Calendar.YEAR)) {
					if ((message.date.get (Calendar.MONTH) == today.get (Calendar.MONTH)) && (message.date.get (Calendar.DAY_OF_MONTH) == today.get (Calendar.DAY_OF_MONTH)))
						txtTime.setText (timeFormat.format (message.date.getTime ()));
					else
						txtTime.setText (shortDateFormat.format (message.date.getTime ()));
				}
				else
					txtTime.setText (fullDateFormat.format (message.date.getTime ()));
			}
		} catch (Exception ex) {
			// The tag names where the failure happened for the log.
			BookWriterTools.logException (getContext (), "BW.AdapterMessage.getView", ex);
		}

		return (view);
	}
}
