/*
 * Lists each Chapter's title in a single TextView per drawer row, reusing convertView when one is
 * given. An inflation failure is logged with a message saying either that the context was null or
 * which layout id was used. Any other error gets a generic log entry. After a failure the method
 * returns null or the recycled view.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

public final class DrawerChapterAdapter extends ArrayAdapter {
   /**
    * The layout is fixed to the drawer chapter row and is also passed to the superclass.
    */
   private int layoutResource = R.layout.lv_drawer_chapter;

   public DrawerChapterAdapter(Context context, ArrayList list) {
      super(context, R.layout.lv_drawer_chapter, list);
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      try {
         if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.layoutResource, (ViewGroup)null, false);
         } else {
            view = convertView;
         }

         ((TextView)view.findViewById(R.id.txtChapterName)).setText(((Chapter)this.getItem(position)).getTitle());
         return view;
      } catch (InflateException e) {
         // The two log messages separate a missing context from a failing layout id.
         if(this.getContext() == null) {
            BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView : getContext() == NULL", e);
         } else {
            BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView : mTextViewResourceId == " + String.valueOf(this.layoutResource), e);
         }
      } catch (Exception e) {
         BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView", e);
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
