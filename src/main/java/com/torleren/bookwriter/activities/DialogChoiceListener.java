/*
 * Handles a click in an ActivityStoryBase dialog; whichButton is the clicked item's index, the
 * same index ReportReasonConfirmListener later passes back to enterReportDetail.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

/**
 * Forwards the chosen index unchanged to enterReportDetail.
 */
final class DialogChoiceListener implements DialogInterface.OnClickListener {
    private ActivityStoryBase activity;

    DialogChoiceListener(ActivityStoryBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.enterReportDetail(whichButton);
    }
}
