/*
 * Handles a choice from a review's popup menu, where only the report item does anything. For that
 * item, the three reason labels are loaded from resources and shown in a list dialog. The dialog's
 * ReportReasonListener receives the same array, so the tapped index picks the matching reason.
 */
package com.torleren.bookwriter.fragments;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ReviewMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener
{
    private final View view;
    private final Review review;
    private ReviewsFragment fragment;

    ReviewMenuListener( final ReviewsFragment fragment, final View view, final Review review )
    {
        this.fragment = fragment;
        this.view = view;
        this.review = review;
    }

    //
    // processing for selecting a menu item.
    //
    @Override
    public final boolean onMenuItemClick( final MenuItem item )
    {
        // Any other item does nothing, and a failure inside this branch is only logged.
        if ( item.getItemId() == R.id.action_report )
        {
            Context context = view.getContext();
            try
            {
                //show message box for user to specify reason for reporting

                String[] reasons = new String[] {context.getString( R.string.reason_offensive ), context.getString( R.string.reason_illegal ), context.getString( R.string.reason_spam )};

                String title = context.getString( R.string.report_rating );

                String message = context.getString( R.string.report_rating_reason );

                BookWriterTools.showMessageBoxWithList( context, title, reasons, new ReportReasonListener( fragment, context, review, reasons ) );
            }
            catch ( Exception ex )
            {
                BookWriterTools.logException( context, "FragmentReviews.showChooseReportingReason", ex );
            }
        }

        // false is returned for every item, including the report item, so the click is reported as
        // not consumed.
        return false;
    }
}
