/*
 * Shows Name items in a drawer list, grouped under a header with the item's type. A row shows its
 * header only when its type differs from the previous item's type, so items of one type must be
 * next to each other to share one header. Each name's text comes from toString, with a string
 * resource used when that is null or empty. Failures are logged the same way as in the chapter
 * drawer.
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

import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

public final class DrawerListAdapter extends ArrayAdapter {
   private int layoutResource;

   public DrawerListAdapter(Context context, int layoutResource, ArrayList list) {
      super(context, layoutResource, list);
      this.layoutResource = layoutResource;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      Name previous = null;
      View view = null;
      try {
         if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.layoutResource, (ViewGroup)null, false);
         } else {
            view = convertView;
         }

         TextView groupView = (TextView)view.findViewById(R.id.txtGroup);
         TextView nameView = (TextView)view.findViewById(R.id.txtName);
         Name item = (Name)this.getItem(position);
         // Position 0 has no previous item, so its header always shows. Types A, A, B give headers
         // at positions 0 and 2 only.
         if(position > 0) {
            previous = (Name)this.getItem(position - 1);
         }

         // Show the group header only where the group changes
         if(previous != null && item.type.equals(previous.type)) {
            groupView.setVisibility(View.GONE);
         } else {
            groupView.setVisibility(View.VISIBLE);
            groupView.setText(item.type);
         }

         // A null or empty toString result falls through to the no_name_set text below.
         if(item.toString() != null && !item.toString().equals("")) {
            nameView.setText(item.toString());
            return view;
         }

         nameView.setText(this.getContext().getString(R.string.no_name_set));
         return view;
      } catch (InflateException e) {
         if(this.getContext() == null) {
            BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView : getContext() == NULL", e);
         } else {
            // The log entry includes the layout id that failed to inflate.
            BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView : mTextViewResourceId == " + String.valueOf(this.layoutResource), e);
         }
      } catch (Exception e) {
         BookWriterTools.logException(this.getContext(), "BW.AdapterDrawerList.getView", e);
      }

      return view;
   }

   @Override
   public final void unregisterDataSetObserver(DataSetObserver observer) {
      // A null observer is ignored instead of being passed on.
      if(observer != null) {
         super.unregisterDataSetObserver(observer);
      }

   }
}
