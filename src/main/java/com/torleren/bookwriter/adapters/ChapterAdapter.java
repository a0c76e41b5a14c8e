/*
 * Shows each Chapter as a row with its title and its text, and applies the chapter's spans to that
 * text. It also acts as a SectionIndexer with exactly one section per chapter. The section labels
 * are either chapter numbers or time-ago strings, computed once in the constructor. The height of
 * the text area depends on iconVisible and wrapContent, and toggleIcon flips the icon flag and
 * forces every row to rebind.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

public final class ChapterAdapter extends ArrayAdapter implements SectionIndexer {
   private boolean iconVisible = false;
   private int layoutResource = R.layout.lv_chapter;
   private String[] sectionLabels;
   /**
    * Fixed text height in dp, used when the icon is shown or wrapContent is off. At density 1.5 it
    * becomes 72px.
    */
   private int textHeightDp = 48;
   private Typeface typeface = null;
   private boolean wrapContent = true;

   public ChapterAdapter(Context context, ArrayList list, ChapterNumbering numbering, boolean iconVisible, boolean wrapContent, Typeface typeface) {
      super(context, R.layout.lv_chapter, list);
      this.iconVisible = iconVisible;
      this.wrapContent = wrapContent;
      this.typeface = typeface;
      // One label per chapter, sized to the list at construction. A numbering value other than the
      // two handled leaves the entries null.
      this.sectionLabels = new String[list.size()];

      for(int index = 0; index < list.size(); ++index) {
         switch(numbering) {
         case ChapterNumber:
            this.sectionLabels[index] = String.valueOf(((Chapter)list.get(index)).number);
            break;
         case ChangeDate:
            this.sectionLabels[index] = BookWriterTools.getTimeAgoString(context, ((Chapter)list.get(index)).lastModified);
            break;
         default:
            break;
         }
      }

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

         TextView scriptView = (TextView)view.findViewById(R.id.txtChapterScript);
         TextView nameView = (TextView)view.findViewById(R.id.txtChapterName);
         Chapter item = (Chapter)this.getItem(position);
         scriptView.setText(item.getText(this.getContext()));
         // This relies on the TextView holding Spannable text. Otherwise the cast throws, and the
         // catch below logs the error.
         Spannable text = (Spannable)scriptView.getText();
         BookWriterTools.applyTextSpans(this.getContext(), item, text);
         if(this.typeface != null) {
            scriptView.setTypeface(this.typeface);
         }

         nameView.setText(item.getTitle());
         View icon = view.findViewById(R.id.icon);
         // A layout without an icon view leaves the text height unchanged.
         if(icon != null) {
            if(this.iconVisible) {
               icon.setVisibility(View.VISIBLE);
               ViewGroup.LayoutParams params = scriptView.getLayoutParams();
               if(params != null) {
                  params.height = (int)((float)this.textHeightDp * BookWriterTools.getDensity(this.getContext()));
                  scriptView.setLayoutParams(params);
               }
            } else {
               icon.setVisibility(View.GONE);
               if(this.wrapContent) {
                  ViewGroup.LayoutParams params = scriptView.getLayoutParams();
                  if(params != null) {
                     // -2 is WRAP_CONTENT. Both the text and the whole row grow to fit the chapter
                     // text.
                     params.height = -2;
                     scriptView.setLayoutParams(params);
                  }

                  ViewGroup.LayoutParams rowParams = view.getLayoutParams();
                  if(rowParams != null) {
                     rowParams.height = -2;
                     view.setLayoutParams(rowParams);
                  }
               } else {
                  ViewGroup.LayoutParams params = scriptView.getLayoutParams();
                  if(params != null) {
                     params.height = (int)((float)this.textHeightDp * BookWriterTools.getDensity(this.getContext()));
                     scriptView.setLayoutParams(params);
                  }
               }
            }
         }

         return view;
      } catch (Exception e) {
         BookWriterTools.logException(this.getContext(), "BW.AdapterChapter.getView", e);
      }

      return view;
   }

   @Override
   public final void unregisterDataSetObserver(DataSetObserver observer) {
      if(observer != null) {
         super.unregisterDataSetObserver(observer);
      }

   }

   @Override
   public final Object[] getSections() {
      return this.sectionLabels;
   }

   @Override
   public final int getPositionForSection(int section) {
      // Sections map one to one onto positions, because the constructor builds one label per list
      // item.
      return section;
   }

   @Override
   public final int getSectionForPosition(int position) {
      // The reverse mapping is the identity as well, for the same reason.
      return position;
   }

   public final void toggleIcon() {
      this.iconVisible = !this.iconVisible;
      // Invalidating the data set makes the list rebind every row, so the new icon state and text
      // height are applied.
      this.notifyDataSetInvalidated();
   }
}
