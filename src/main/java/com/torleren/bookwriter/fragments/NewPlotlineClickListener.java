/*
 * Dialog button handler that saves a plotline under the name typed into an edit field, keeping its
 * current position, then refreshes the plotline list of the fragment reached through the wrapped
 * EditPlotlineClickListener.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class NewPlotlineClickListener implements DialogInterface.OnClickListener {
    private final EditText nameInput;
    private EditPlotlineClickListener fragment;
    private final Plotline plotline;

    NewPlotlineClickListener(EditPlotlineClickListener editPlotlineClickListener, Plotline plotline, EditText nameInput) {
        fragment = editPlotlineClickListener;
        this.plotline = plotline;
        this.nameInput = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = null;
        try {
            // Skipped while the fragment is not attached, since its activity is needed to get the
            // database helper.
            if (fragment.fragment.isAdded() && !fragment.fragment.isDetached()) {
                activity = fragment.fragment.getActivity();
                BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
                // The typed name is trimmed, and the plotline's own position is passed back
                // unchanged.
                dbh.updatePlotline(plotline, nameInput.getText().toString().trim(), plotline.position);

                fragment.fragment.refreshPlotlines();
            }
        } catch (Exception x) {
            // Failures are logged, not thrown; activity is still null here if the error came
            // before it was read.
            BookWriterTools.logException(activity, "BW.FragmentPlotlines.mAddNewPlotlineListener", x);
        }
    }
}
