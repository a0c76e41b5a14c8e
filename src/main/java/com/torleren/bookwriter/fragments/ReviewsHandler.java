/*
 * Receives the messages posted by LoadReviewsTask and ReportRatingTask, selected by arg1, and
 * updates ReviewsFragment on the handler's thread. An error shows a toast built from an ErrorCode
 * and message pair. A successful load stamps the local book's rating check time when there is a
 * book, then rebuilds the list. A successful report shows a confirmation and rebuilds the list so
 * the reported flag is reflected. Each of these paths hides the progress bar.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.Date;

final class ReviewsHandler extends Handler
{
    private ReviewsFragment fragment;

    ReviewsHandler( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage( final Message msg )
    {
        try
        {
            // This is null once the fragment has no activity, and the error branch then does
            // nothing, including leaving the progress bar as it is.
            Activity context = fragment.getActivity();

            switch ( msg.arg1 )
            {
                case MessageError: //error
                    if ( context != null )
                    {
                        Object[] values = ( Object[] ) msg.obj;
                        ErrorCode code = ( ErrorCode ) values[ 0 ];
                        String errorMessage = ( String ) values[ 1 ];
                        BookWriterTools.showErrorToast( context, errorMessage, code );
                        fragment.hideProgress();
                    }
                    break;

                case MessageSuccess:

                    // Only a fragment opened with a book id has a local Book whose rating check
                    // time can be updated.
                    if ( fragment.bookId != -1 )
                    {
                        BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance( fragment.getActivity() );

                        Book book = dbHelper.getBook( fragment.bookId );

                        // The book's ratingLastCheckedDate becomes the current time and is written
                        // back through the database helper.
                        book.ratingLastCheckedDate = new Date();
                        dbHelper.updateBook( book, false );
                    }

                    fragment.refreshList();

                    fragment.hideProgress();
                    break;

                case MessageReportSuccess:
                    //Show confirmation
                    Toast.makeText( context, context.getString( R.string.rating_reported ), Toast.LENGTH_SHORT ).show();

                    fragment.refreshList();

                    fragment.hideProgress();
                    break;
            }
        }
        catch ( final Exception ex )
        {
            // The log text includes arg1, arg2 and obj, for example "arg1 = 1", to identify which
            // message failed.
            BookWriterTools.logException( fragment.getActivity(), "FragmentReviews.messageHandler.handleMessage" +
                    "\narg1 = " + String.valueOf( msg.arg1 ) +
                    "\narg2 = " + String.valueOf( msg.arg2 ) +
                    "\nObj = " + ( msg.obj == null ? "NULL" : msg.obj.toString() ), ex );
        }
    }

    /**
     * These codes are shared with LoadReviewsTask and ReportRatingTask; an unknown arg1 value does
     * nothing.
     */
    static final int MessageError = 0;
    static final int MessageSuccess = 1;
    static final int MessageReportSuccess = 2;
}
