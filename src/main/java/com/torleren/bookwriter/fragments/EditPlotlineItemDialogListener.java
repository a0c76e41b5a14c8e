/*
 * Writes the edited plot item text back when the edit dialog calls back, keeping the item's id and
 * position, and then reloads the table from the database. EditPlotlineItemClickListener captures
 * the item and the EditText when it opens the dialog.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class EditPlotlineItemDialogListener implements DialogInterface.OnClickListener {
	private EditPlotlineItemClickListener listener;
	private final PlotlineItem item;
	private final EditText input;
	
	EditPlotlineItemDialogListener(EditPlotlineItemClickListener listener, PlotlineItem item, EditText input) {
		this.listener = listener;
		this.item = item;
		this.input = input;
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
				// The trimmed text replaces the title, so an entry made only of spaces is passed
				// on as an empty string.
				db.updatePlotlineItem(listener.fragment.bookId, item.plotlineItemId, 
						input.getText().toString().trim(), item.position);
				
				listener.fragment.refreshPlotlines();
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
	}
}
