/*
 * Opens an edit dialog for a plotline's title when the plotline's name button is clicked. The
 * button's tag is the Plotline itself, set by showPlotlines, and its title prefills the EditText.
 * The plotline and the input are passed to showMessageBoxForText inside a
 * NewPlotlineClickListener.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class EditPlotlineClickListener implements View.OnClickListener {
    PlotlinesFragment fragment;

    EditPlotlineClickListener(final PlotlinesFragment fragmentPlotlines) {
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
    	
		    	Plotline plotline = (Plotline)((TextView) v).getTag();
	
				_input.setInputType(InputType.TYPE_CLASS_TEXT | 
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        // The filters are set before setText, and filters also apply to setText, so a
		        // stored title longer than 400 characters appears cut to 400.
		        _input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });
		        _input.setText(plotline.title);

		        BookWriterTools.showMessageBoxForText(activity, 
		        		activity.getString(R.string.edit_plotline), 
		        		activity.getString(R.string.edit_plotline_desc),
		    			_input, new NewPlotlineClickListener(this, plotline, _input));
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
    }
}
