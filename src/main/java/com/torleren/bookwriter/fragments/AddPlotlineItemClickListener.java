/*
 * Opens a text dialog for a new plot item when an empty cell, or the trailing add cell, of a
 * plotline row is clicked. The cell's JSONObject tag gives the plotline id and the column
 * position. Both values, together with the EditText, go into an AddPlotlineItemDialogListener that
 * performs the insert.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import org.json.JSONObject;

final class AddPlotlineItemClickListener implements View.OnClickListener {
    PlotlinesFragment fragment;

    AddPlotlineItemClickListener(final PlotlinesFragment fragmentPlotlines) {
    	fragment = fragmentPlotlines;
    }

    @Override
    public final void onClick(final View v) {
    	FragmentActivity activity = null;
		try
		{
			if (fragment.isAdded() && !fragment.isDetached())
			{
				activity = fragment.getActivity();

		    	EditText _input = (EditText) LayoutInflater.from(activity).inflate(R.layout.edittext, null, false);
		    	
		    	// showPlotlines builds these tags. An empty cell at column 2 of plotline 7 carries
		    	// PlotlineID 7 and Position 2, and the trailing cell carries maxnum+1. If either
		    	// key is missing, a JSONException is thrown, and the catch below logs it.
		    	int _plotlineId = ((JSONObject)((TextView) v).getTag()).getInt("PlotlineID");
		    	int _position = ((JSONObject)((TextView) v).getTag()).getInt("Position");
				_input.setInputType(InputType.TYPE_CLASS_TEXT | 
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        _input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });

		        BookWriterTools.showMessageBoxForText(activity, 
		        		activity.getString(R.string.new_plotlineitem), 
		        		activity.getString(R.string.new_plotlineitem_desc),
		    			_input, new AddPlotlineItemDialogListener(this, _plotlineId, _input, _position));
		    	
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
    }
}
