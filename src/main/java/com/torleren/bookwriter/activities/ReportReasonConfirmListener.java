/*
 * Handles the confirm button of the report detail dialog. An empty or whitespace-only comment
 * shows emptyMessage and reopens the detail step for the same reason index. Otherwise the report
 * is sent with that index and the untrimmed text.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class ReportReasonConfirmListener implements DialogInterface.OnClickListener {
    private final String emptyMessage;
    private final int index;
    private ActivityStoryBase activity;
    private final EditText input;

    ReportReasonConfirmListener(ActivityStoryBase activity, EditText input, String emptyMessage, int index) {
        this.activity = activity;
        this.input = input;
        this.emptyMessage = emptyMessage;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (input.getText().toString().trim().length() == 0) {
            Toast.makeText(activity, emptyMessage, Toast.LENGTH_SHORT).show();
            activity.enterReportDetail(index);
        } else
            activity.sendReportStory(index, input.getText().toString());
    }
}
