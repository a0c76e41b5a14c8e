/*
 * Click handler on the plotline overview that asks the hosting activity to refresh its content,
 * but only while the fragment is attached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityChapterListBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ShowPlotlinesClickListener implements View.OnClickListener {
    private PlotlineOverviewFragment fragment;

    ShowPlotlinesClickListener(PlotlineOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                // The host is cast to ActivityChapterListBase; any other host type throws, and
                // that exception is caught and logged below.
                activity = fragment.getActivity();
                ((ActivityChapterListBase) activity).refreshContent();
            }
        } catch (Exception x) {
            BookWriterTools.logException(activity, "BW.FragmentPlotlines.showPlotlines", x);
        }
    }
}
