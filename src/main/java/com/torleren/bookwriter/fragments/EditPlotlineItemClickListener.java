/*
 * Opens an edit dialog for an existing plot item when its cell is clicked. The cell's tag is the
 * PlotlineItem set by showPlotlines, and its title prefills the EditText.
 * EditPlotlineItemDialogListener receives the item and the input and writes the new text without
 * changing the item's position.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class EditPlotlineItemClickListener implements View.OnClickListener {
    /**
     * EditPlotlineItemDialogListener reads this to reach bookId and refreshPlotlines.
     */
    PlotlinesFragment fragment;

    EditPlotlineItemClickListener(final PlotlinesFragment fragmentPlotlines) {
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
    	
		    	PlotlineItem item = (PlotlineItem)((TextView) v).getTag();
	
				_input.setInputType(InputType.TYPE_CLASS_TEXT | 
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        // As with plotlines, the length filter is installed before the prefill, so a
		        // stored title longer than 400 characters is shortened in the field.
		        _input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });
		        _input.setText(item.title);

		        BookWriterTools.showMessageBoxForText(activity, 
		        		activity.getString(R.string.edit_plotlineitem), 
		        		activity.getString(R.string.edit_plotlineitem_desc),
		    			_input, new EditPlotlineItemDialogListener(this, item, _input));
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
    }
}
