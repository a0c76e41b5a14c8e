/*
 * Saves a new plotline when the name dialog calls back. The trimmed text is inserted for the
 * fragment's bookId at the position captured when the dialog opened, and then the table is
 * reloaded from the database.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AddPlotlineDialogListener implements DialogInterface.OnClickListener {
	private AddPlotlineClickListener listener;
	private final EditText input;
	private final int position;
	
	AddPlotlineDialogListener(AddPlotlineClickListener listener, EditText input, int position) {
		this.listener = listener;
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
				db.insertPlotline(listener.fragment.bookId, input.getText().toString().trim(), position);
				
				// This calls refreshPlotlines rather than showPlotlines alone, because the cached
				// lists would not yet contain the new plotline.
				listener.fragment.refreshPlotlines();
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", e);
		}
	}
}
