/*
 * Inserts the confirmed plot item text, trimmed, into the plotline and column that
 * AddPlotlineItemClickListener captured, for the fragment's bookId, and then reloads the table.
 * The attachment check stops the write once the fragment has left its activity.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AddPlotlineItemDialogListener implements DialogInterface.OnClickListener {
	private AddPlotlineItemClickListener listener;
	private final int plotlineId;
	private final EditText input;
	private final int position;
	
	AddPlotlineItemDialogListener(AddPlotlineItemClickListener listener, int plotlineId, EditText input, int position) {
		this.listener = listener;
		this.plotlineId = plotlineId;
		this.input = input;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FragmentActivity activity = null;
		try
		{
			if (listener.fragment.isAdded() && !listener.fragment.isDetached())
			{
				activity = listener.fragment.getActivity();

				BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
				// When the position came from the trailing add cell, it is one past the highest
				// existing position, so the next showPlotlines draws one more column.
				db.insertPlotlineItem(listener.fragment.bookId, plotlineId, input.getText().toString().trim(), position);
				
				listener.fragment.refreshPlotlines();
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
	}
}
