/*
 * Renders each list position as one horizontal row of book cards, because the item at each
 * position is an array of Book objects rather than a single book. For every position, getView
 * empties the row and inflates one card per book, showing the cover, name, word count,
 * last-updated time, a rounded rating icon and the subscriber count. Each Book is stored as the
 * tag on its card and on its publish and ratings buttons, so the three shared click listeners
 * passed to the constructor can tell which book was tapped. Rows with fewer books than minColumns
 * get a weighted spacer so their cards stay as wide as those in full rows.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.views.IconSpan;
import com.torleren.bookwriter.views.ViewGroupWithContextInfo;

import java.io.File;
import java.util.ArrayList;

public final class BookAdapter extends ArrayAdapter {
   /**
    * Chooses the dark variants of the rating and subscriber icons.
    */
   private boolean darkTheme;
   private Fragment fragment;
   /**
    * Layout inflated once per book to make a card. It is added to the row, which getView casts to
    * ViewGroup.
    */
   private int itemLayout;
   private int layoutResource = R.layout.lv_books;
   /**
    * Column count a row is padded up to. Rows holding fewer books than this get a spacer that
    * fills the missing width.
    */
   private int minColumns;
   private View.OnClickListener onPublishClick;
   private View.OnClickListener onRatingsClick;
   private View.OnClickListener onRowClick;

   /**
    * The list must hold Book[] elements, because getView casts each item to Book[].
    */
   public BookAdapter(Context context, Fragment fragment, int itemLayout, boolean darkTheme, ArrayList list, View.OnClickListener onRowClick, View.OnClickListener onPublishClick, View.OnClickListener onRatingsClick, int minColumns) {
      super(context, R.layout.lv_books, list);
      this.itemLayout = itemLayout;
      this.darkTheme = darkTheme;
      this.onRowClick = onRowClick;
      this.onPublishClick = onPublishClick;
      this.onRatingsClick = onRatingsClick;
      this.minColumns = minColumns;
      this.fragment = fragment;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      try {
         if(convertView == null) {
            view = LayoutInflater.from(this.getContext()).inflate(this.layoutResource, (ViewGroup)null, false);
         } else {
            view = convertView;
         }

         // Each row holds several books laid out side by side
         Book[] books = (Book[])this.getItem(position);
         // The row is emptied next, so a recycled convertView drops the cards from its earlier
         // position before new ones are inflated.
         LayoutInflater inflater = LayoutInflater.from(this.getContext());
         ((ViewGroup)view).removeAllViews();

         for(int index = 0; index < books.length; ++index) {
            // The card is inflated against the row so its layout attributes resolve, but it is not
            // attached yet. It is added later with weighted params.
            RelativeLayout bookLayout = (RelativeLayout)inflater.inflate(this.itemLayout, (ViewGroup)view, false);
            ViewGroupWithContextInfo bookView = (ViewGroupWithContextInfo)bookLayout.findViewById(R.id.book);
            TextView nameView = (TextView)bookView.findViewById(R.id.txtBookName);
            TextView wordCountView = (TextView)bookView.findViewById(R.id.txtWordCount);
            TextView lastUpdatedView = (TextView)bookView.findViewById(R.id.txtLastUpdated);
            ImageView coverView = (ImageView)bookView.findViewById(R.id.img_bookcover);
            LinearLayout publishedLayout = (LinearLayout)bookLayout.findViewById(R.id.llPublished);
            Button publishButton = (Button)bookLayout.findViewById(R.id.btnPublishOptions);
            Button ratingsButton = (Button)bookLayout.findViewById(R.id.btnRatings);
            TextView subscribersView = (TextView)bookLayout.findViewById(R.id.txtSubscribers);
            // The placeholder cover is used in three cases: the book has no cover, the file is
            // missing from the covers folder, or the bitmap fails to load.
            if(books[index].hasCoverImage()) {
               File coversFolder = BookWriterTools.getCoversFolder(this.getContext());
               File coverFile = new File(coversFolder, books[index].coverImage);
               if(coverFile.exists()) {
                  Bitmap bitmap = BookWriterTools.loadBitmap(this.getContext(), coverFile);
                  if(bitmap != null) {
                     coverView.setImageBitmap(bitmap);
                  } else {
                     coverView.setImageResource(R.drawable.nobookcover);
                  }
               } else {
                  coverView.setImageResource(R.drawable.nobookcover);
               }
            } else {
               coverView.setImageResource(R.drawable.nobookcover);
            }

            if(books[index].hasStoryId()) {
               // The published section shows only for books that have a story id.
               publishedLayout.setVisibility(View.VISIBLE);
            } else {
               publishedLayout.setVisibility(View.GONE);
            }

            // The same Book goes on all three clickable views, so each listener reads the book
            // from the view it receives.
            publishButton.setTag(books[index]);
            ratingsButton.setTag(books[index]);
            bookView.setTag(books[index]);
            publishButton.setOnClickListener(this.onPublishClick);
            // Tints each compound drawable with the color int from getMainColour using MULTIPLY. Empty
            // drawable slots are skipped.
            for(Drawable drawable : publishButton.getCompoundDrawables()) {
               if(drawable != null) {
                  drawable.setColorFilter(BookWriterTools.getMainColour(this.getContext()), PorterDuff.Mode.MULTIPLY);
               }
            }

            ratingsButton.setOnClickListener(this.onRatingsClick);
            bookView.setOnClickListener(this.onRowClick);
            nameView.setText(books[index].name);
            // Builds text such as "1200 word(s)" from the count.
            wordCountView.setText((new StringBuilder(String.valueOf(String.valueOf(books[index].getWordCount(this.getContext()))))).append(" word(s)").toString());
            lastUpdatedView.setText(BookWriterTools.getTimeAgoString(this.getContext(), books[index].getLastUpdated(this.getContext())));
            // Math.round picks the nearest whole star. For example, 3.5 gives 4 and 2.4 gives 2.
            // Any result outside 1 to 5, such as 0 or 6, falls to the zero-star icon below.
            int rating = (int)Math.round(books[index].averageRating);
            int ratingIcon;
            if(this.darkTheme) {
               switch(rating) {
               case 1:
                  ratingIcon = R.drawable.rating_1_dark;
                  break;
               case 2:
                  ratingIcon = R.drawable.rating_2_dark;
                  break;
               case 3:
                  ratingIcon = R.drawable.rating_3_dark;
                  break;
               case 4:
                  ratingIcon = R.drawable.rating_4_dark;
                  break;
               case 5:
                  ratingIcon = R.drawable.rating_5_dark;
                  break;
               default:
                  ratingIcon = R.drawable.rating_0_dark;
               }
            } else {
               switch(rating) {
               case 1:
                  ratingIcon = R.drawable.rating_1;
                  break;
               case 2:
                  ratingIcon = R.drawable.rating_2;
                  break;
               case 3:
                  ratingIcon = R.drawable.rating_3;
                  break;
               case 4:
                  ratingIcon = R.drawable.rating_4;
                  break;
               case 5:
                  ratingIcon = R.drawable.rating_5;
                  break;
               default:
                  ratingIcon = R.drawable.rating_0;
               }
            }

            // The new-ratings marker goes in the right-hand drawable slot. Clearing every slot
            // otherwise keeps the button without a marker.
            if(books[index].hasNewRatings()) {
               ratingsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.newicon, 0);
            } else {
               ratingsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The leading space is the placeholder that the icon span replaces. For example, 12
            // ratings becomes " 12", with the icon drawn over the character at index 0. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE.
            SpannableString ratingsText = new SpannableString(" " + books[index].numRatings);
            ratingsText.setSpan(new IconSpan(this.getContext(), ratingIcon), 0, 1, 33);
            ratingsButton.setText(ratingsText);
            subscribersView.setText(String.valueOf(books[index].subscribers));
            SpannableString subscribersText = new SpannableString(" " + String.valueOf(books[index].subscribers));
            int subscribersIcon;
            if(this.darkTheme) {
               subscribersIcon = R.drawable.ic_subscribers_dark;
            } else {
               subscribersIcon = R.drawable.ic_subscribers;
            }

            subscribersText.setSpan(new IconSpan(this.getContext(), subscribersIcon), 0, 1, 33);
            subscribersView.setText(subscribersText);
            // Width 0 with weight 1 splits the row width equally among the cards, and -2 is
            // WRAP_CONTENT height. The 5dp margins are scaled by density: at density 2.0 each side
            // gets 10px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
            params.setMargins((int)(5.0F * BookWriterTools.getDensity(this.getContext())),
                  (int)(5.0F * BookWriterTools.getDensity(this.getContext())),
                  (int)(5.0F * BookWriterTools.getDensity(this.getContext())),
                  (int)(5.0F * BookWriterTools.getDensity(this.getContext())));
            ((ViewGroup)view).addView(bookLayout, params);
            // Each card is registered for a context menu on the fragment, so a long press can
            // identify the book through the card's tag.
            this.fragment.registerForContextMenu(bookView);
         }

         // Fill the remaining columns of a short row with an empty spacer
         if(books.length < this.minColumns) {
            View spacer = new View(this.getContext());
            // The spacer's weight equals the number of missing columns, and -1 makes it
            // MATCH_PARENT height. With minColumns 3 and one book, the weight is 2, so the spacer
            // takes two card widths. Each side margin is 2 × 10px at density 2.0, matching the
            // margins the two absent cards would have had.
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, -1, this.minColumns - books.length);
            spacerParams.setMargins((this.minColumns - books.length) * (int)(5.0F * BookWriterTools.getDensity(this.getContext())), 0,
                  (this.minColumns - books.length) * (int)(5.0F * BookWriterTools.getDensity(this.getContext())), 0);
            ((ViewGroup)view).addView(spacer, spacerParams);
         }

         return view;
      } catch (Exception e) {
         // After logging, the method falls through and returns the view as it stands. This is null
         // if inflation failed, or a partly filled row otherwise.
         BookWriterTools.logException(this.getContext(), "BW.AdapterBook.getView", e);
      }

      return view;
   }

   @Override
   public final void unregisterDataSetObserver(DataSetObserver observer) {
      // A null observer is ignored instead of being passed to the superclass.
      if(observer != null) {
         super.unregisterDataSetObserver(observer);
      }

   }
}
