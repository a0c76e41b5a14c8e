package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class FontsDownloadListener implements View.OnClickListener {
    private FontsFragment owner;

    FontsDownloadListener(FontsFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        Activity activity = null;
        try {
            // Nothing happens unless isAdded() holds and isDetached() does not; any exception,
            // including one from the download, is logged and not rethrown.
            if (owner.isAdded() && !owner.isDetached()) {
                activity = owner.getActivity();

                Toast.makeText(activity, activity.getString(R.string.downloading_fonts), Toast.LENGTH_SHORT).show();
                BookWriterTools.downloadFonts(activity, true);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentFonts.onCreateView", e);
        }
    }
}
