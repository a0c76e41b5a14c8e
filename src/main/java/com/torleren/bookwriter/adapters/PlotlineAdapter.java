/*
 * Lists plotlines one per row and, beside each title, shows the items at two neighbouring
 * positions, selectedIndex and selectedIndex + 1. selectNext and selectPrevious move that one
 * shared window for all rows at once and then redraw. The upper end of the window is the largest
 * item position found when the adapter was built.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlotlineAdapter extends ArrayAdapter {
	private int				selectedIndex = 0;
	/**
	 * Largest PlotlineItem.position in plotItems, found once in the constructor; items added later
	 * do not raise it, and it stays 0 for an empty list.
	 */
	private int				maxLevel = 0;
	private int				layoutId = R.layout.lv_plotlines;

	private ArrayList		plotItems = null;

	/**
	 * plotItems is read again on every getView call.
	 */
	public PlotlineAdapter (Context context, ArrayList plotlines, ArrayList plotItems) {
		super (context, R.layout.lv_plotlines, plotlines);
		
		this.plotItems = plotItems;
		this.maxLevel = 0;

		for (Iterator i = this.plotItems.iterator (); i.hasNext ();) {
			PlotlineItem	item = (PlotlineItem) i.next ();
			
			if (item.position > maxLevel)
				maxLevel = item.position;
		}
	}
	
	public int getSelectedIndex () {
		return (selectedIndex);
	}
	
	/**
	 * Stops at maxLevel - 1 so the second column can still show position maxLevel; with maxLevel 3
	 * the index runs from 0 to 2 and ends on positions 2 and 3. It redraws even when the index did
	 * not move.
	 */
	public void selectNext () {
		if (selectedIndex < (maxLevel - 1))
			selectedIndex++;

		notifyDataSetChanged ();
	}

	/**
	 * Cannot go below 0, so the first column never shows a position below 0.
	 */
	public void selectPrevious () {
		if (selectedIndex > 0)
			selectedIndex--;

		notifyDataSetChanged ();
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View	view = null;

		try {
			if (convertView == null)
				convertView = LayoutInflater.from (getContext ()).inflate (layoutId, null, false);

			view = convertView;

			TextView txtName = (TextView) view.findViewById (R.id.txtPlotlineName);
			TextView txtItem1 = (TextView) view.findViewById (R.id.txtItem1);
			TextView txtItem2 = (TextView) view.findViewById (R.id.txtItem2);

			Plotline	plotline = (Plotline) getItem (position);
			
			txtName.setText (plotline.title);
			
			PlotlineItem	item1 = null;
			PlotlineItem	item2 = null;
			
			// Scans every item for each row, matching on plotline id and position; if two items
			// share both, the later one in the list wins.
			for (Iterator i = this.plotItems.iterator (); i.hasNext ();) {
				PlotlineItem	item = (PlotlineItem) i.next ();
				
				if (item.plotlineId == plotline.plotlineId) {
					if (item.position == selectedIndex)
						item1 = item;
					if (item.position == (selectedIndex + 1))
						item2 = item;
				}
			}
			
			// A position with no item clears the text, so a recycled row shows nothing left over
			// from another plotline.
			if (item1 != null)
				txtItem1.setText (item1.title);
			else
				txtItem1.setText ("");
			if (item2 != null)
				txtItem2.setText (item2.title);
			else
				txtItem2.setText ("");
		} catch (Exception ex) {
			BookWriterTools.logException (getContext (), "BW.AdapterPlotlines.getView", ex);
		}

		return (view);
	}
}
