/*
 * Turns the results posted by SubmitReviewTask into UI feedback for RateStoryFragment, on the
 * looper of the thread that constructed the fragment. It acts only while the fragment is attached
 * and has an activity. It first re-enables the submit button. It then either shows an error toast
 * from an ErrorCode and message pair, or dismisses the dialog and shows a short confirmation
 * toast.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class RateStoryHandler extends Handler
{
    private RateStoryFragment fragment;

    RateStoryHandler( final RateStoryFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage( final Message msg )
    {
        FragmentActivity context = null;
        try
        {
            if ( fragment.isAdded() && !fragment.isDetached() )
            {
                context = fragment.getActivity();

                if ( context != null )
                {
                    // The button is re-enabled for both outcomes so that a failed submission can
                    // be retried.
                    fragment.submitButton.setEnabled( true );

                    switch ( msg.arg1 )
                    {
                        case MessageError: //error
                            //show error message
                            Object[] values = ( Object[] ) msg.obj;
                            ErrorCode code = ( ErrorCode ) values[ 0 ];
                            String errorMessage = ( String ) values[ 1 ];
                            BookWriterTools.showErrorToast( context, errorMessage, code );
                            break;

                        case MessageSuccess:
                            fragment.dismiss();

                            Toast.makeText( context, context.getString( R.string.review_submitted ), Toast.LENGTH_SHORT ).show();
                            break;
                    }
                }
            }
        }
        catch ( IllegalStateException ignore )
        {
        }
        catch ( Exception ex )
        {
            BookWriterTools.logException( context, "FragmentRateStory.messageHandler.handleMessage", ex );
        }
    }

    /**
     * These arg1 codes are shared with SubmitReviewTask; any other value only re-enables the
     * button.
     */
    static final int MessageError = 0;
    static final int MessageSuccess = 1;
}
