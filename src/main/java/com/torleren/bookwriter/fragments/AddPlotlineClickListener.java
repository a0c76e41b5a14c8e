/*
 * Opens a text dialog for naming a new plotline when the add-plotline cell at the bottom of the
 * plotline table is clicked. The clicked TextView's JSONObject tag supplies the row position. An
 * AddPlotlineDialogListener is built with this listener, the EditText and that position, and it
 * performs the insert when the dialog calls it.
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

final class AddPlotlineClickListener implements View.OnClickListener {
    /**
     * AddPlotlineDialogListener reads this through its listener reference to reach bookId and
     * refreshPlotlines.
     */
    PlotlinesFragment fragment;

    AddPlotlineClickListener(final PlotlinesFragment fragmentPlotlines) {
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

				// showPlotlines sets this tag to the number of plotlines drawn, so three plotlines
				// give Position 3. A missing key makes getInt throw, and the catch below logs it.
				int _position = ((JSONObject)((TextView) v).getTag()).getInt("Position");

				_input.setInputType(InputType.TYPE_CLASS_TEXT | 
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        _input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });

		        BookWriterTools.showMessageBoxForText(activity, 
		        		activity.getString(R.string.new_plotline), 
		        		activity.getString(R.string.new_plotline_desc),
		    			_input, new AddPlotlineDialogListener(this, _input, _position));
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
    }
}
