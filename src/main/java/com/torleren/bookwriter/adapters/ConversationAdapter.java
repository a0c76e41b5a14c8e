/*
 * Binds StoryMessage items to chat rows: the message text, the sender's picture and a sent-time
 * label. The picture slot and the text alignment depend on whether the sender is the current user.
 * Picture loading is handed to the ActionListener, with a file name made from the user id plus
 * ".jpg". The time label is HH:mm for today, day and month for earlier this year, and day, month
 * and year otherwise. Three SimpleDateFormat fields are built once and reused for every row.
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
import android.view.Gravity;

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

public final class ConversationAdapter extends ArrayAdapter {
   private ActionListener imageLoader;
   private SimpleDateFormat timeFormat;
   private String currentUserId;
   /**
    * Full date form, used only for messages from a different year.
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
   private int layoutResource;
   private SimpleDateFormat shortDateFormat;

   public ConversationAdapter(Context context, int layoutResource, String currentUserId, ArrayList list, ActionListener imageLoader) {
      super(context, layoutResource, list);
      this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
      this.shortDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
      this.layoutResource = layoutResource;
      this.imageLoader = imageLoader;
      this.currentUserId = currentUserId;
      // All three formatters are pinned to the device time zone as it is when the adapter is
      // constructed.
      this.timeFormat.setTimeZone(TimeZone.getDefault());
      this.shortDateFormat.setTimeZone(TimeZone.getDefault());
      this.dateFormat.setTimeZone(TimeZone.getDefault());
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // If inflation fails, the error is logged and the null convertView is returned.
      if(convertView == null) {
         try {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.layoutResource, (ViewGroup)null, false);
         } catch (Exception e) {
            BookWriterTools.logException(this.getContext(), "BW.AdapterConversation.getView", e);
            return convertView;
         }
      }

      try {
         TextView userNameView = (TextView)view.findViewById(R.id.txtUserName);
         TextView messageView = (TextView)view.findViewById(R.id.txtMessage);
         TextView timeView = (TextView)view.findViewById(R.id.txtTime);
         ImageView myUserImage = (ImageView)view.findViewById(R.id.my_user_image);
         ImageView otherUserImage = (ImageView)view.findViewById(R.id.other_user_image);
         // The user name is hidden for every message.
         userNameView.setVisibility(View.GONE);
         StoryMessage item = (StoryMessage)this.getItem(position);
         messageView.setText(item.message);
         // For example, a user id "u42" gives the file name "u42.jpg".
         String imageFileName = new StringBuilder(String.valueOf(item.userId)).append(".jpg").toString();
         // The current user's messages use the "my" image with left-aligned text. Everyone else's
         // use the other image with right-aligned text. A null userId throws here and is logged by
         // the catch.
         if(item.userId.equals(this.currentUserId)) {
            myUserImage.setVisibility(View.VISIBLE);
            otherUserImage.setVisibility(View.GONE);
            userNameView.setGravity(Gravity.LEFT);
            messageView.setGravity(Gravity.LEFT);
            myUserImage.setTag(item.userId);
            // The loader receives the target ImageView and ImageType.Users along with the id and
            // file name, so it fills whichever image slot was just made visible.
            this.imageLoader.onActionSelected(item.userId, imageFileName, myUserImage, ImageType.Users, null);
         } else {
            myUserImage.setVisibility(View.GONE);
            otherUserImage.setVisibility(View.VISIBLE);
            userNameView.setGravity(Gravity.RIGHT);
            messageView.setGravity(Gravity.RIGHT);
            otherUserImage.setTag(item.userId);
            this.imageLoader.onActionSelected(item.userId, imageFileName, otherUserImage, ImageType.Users, null);
         }

         // No time text is set when sentAt is null.
         if(item.sentAt != null) {
            // The message's own calendar is read in the device zone, as now is. The formatted
            // output comes from the instant, so it shows in the device zone.
            item.sentAt.setTimeZone(TimeZone.getDefault());
            Calendar now = new GregorianCalendar(TimeZone.getDefault());
            // Year is compared first. Only a match on year, month and day together counts as today
            // and gives a clock time such as 14:05.
            if(item.sentAt.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
               if(item.sentAt.get(Calendar.MONTH) == now.get(Calendar.MONTH) && item.sentAt.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                  timeView.setText(this.timeFormat.format(item.sentAt.getTime()));
               } else {
                  timeView.setText(this.shortDateFormat.format(item.sentAt.getTime()));
               }
            } else {
               timeView.setText(this.dateFormat.format(item.sentAt.getTime()));
            }
         }
      } catch (Exception e) {
         BookWriterTools.logException(this.getContext(), "BW.AdapterConversation.getView", e);
      }

      return view;
   }

   @Override
   public final void unregisterDataSetObserver(DataSetObserver observer) {
      if(observer != null) {
         super.unregisterDataSetObserver(observer);
      }

   }
}
