/*
 * Moves a plotline one place up or down in the database when its arrow button is clicked, then
 * refreshes the plotlines fragment.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.paid.R;

final class UpDownClickListener implements View.OnClickListener {
	private PlotlinesFragment fragment;

	UpDownClickListener(PlotlinesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		try {
			if (fragment.isAdded() && !fragment.isDetached()) {
				activity = fragment.getActivity();
				// The clicked button's tag must hold the Plotline it moves.
				Plotline l = (Plotline) v.getTag();
				int pos = l.position + 1;

				// Only btn_moveup moves the plotline up; any other id moves it down, so position 4
				// becomes 3 or 5.
				if (v.getId() == R.id.btn_moveup)
					pos = l.position - 1;

				BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
				dbh.setPlotlinePosition(l, pos);

				fragment.refreshPlotlines();
			}
		} catch (Exception x) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.mOnUpDownClickListener", x);
		}
	}
}
