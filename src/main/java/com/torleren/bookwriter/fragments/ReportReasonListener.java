/*
 * Receives the reason picked from the report dialog's list, shows the fragment's progress bar and
 * starts ReportRatingTask on a new thread with the matching reason text. The reasons array is the
 * same one shown in the dialog, so the clicked index maps directly to its label.
 */
package com.torleren.bookwriter.fragments;

import android.content.Context;

import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ReportReasonListener implements android.content.DialogInterface.OnClickListener
{
    private final Context context;
    private final Review review;
    private final String[] reasons;
    private ReviewsFragment fragment;

    ReportReasonListener( final ReviewsFragment fragment, final Context context, final Review review, final String[] reasons )
    {
        this.fragment = fragment;
        this.context = context;
        this.review = review;
        this.reasons = reasons;
    }

    @Override
    public final void onClick( final android.content.DialogInterface dialog, int which )
    {
        try
        {
            fragment.showProgress();

            // which is the tapped row index; for example, 2 selects the third label in reasons.
            Thread t = new Thread( new ReportRatingTask( fragment, context, review, reasons[which] ) );
            t.setName( "Report Rating" );
            t.start();
        }
        catch ( Exception ex )
        {
            BookWriterTools.logException( context, "FragmentReviews.reportRating", ex );
        }
    }
}
