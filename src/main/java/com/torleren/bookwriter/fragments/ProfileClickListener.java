/*
 * Handles a tap on a reviewer's profile element. The view's tag must be a String array with the
 * user id followed by the user name. When the id is non-null and the fragment is attached, the
 * hosting ActivityReviewsBase is asked to loadReviews for that user. A failure is logged with the
 * activity as context, which is still null if the failure happened before the activity was
 * fetched.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityReviewsBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ProfileClickListener implements View.OnClickListener
{
    private ReviewsFragment fragment;

    ProfileClickListener( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick( final View view )
    {
        if ( view.getTag() instanceof String[] )
        {
            String[] values = ( String[] ) view.getTag();

            // Two entries are needed because index 0 is the user id and index 1 is the name, so a
            // shorter tag is ignored.
            if ( values.length > 1 )
            {
                String userId = values[ 0 ];
                String userName = values[ 1 ];

                if ( userId != null )
                {
                    FragmentActivity context = null;
                    try
                    {
                        if ( fragment.isAdded() && !fragment.isDetached() )
                        {
                            context = fragment.getActivity();

                            if ( context instanceof ActivityReviewsBase )
                            {
                                ( ( ActivityReviewsBase ) context ).loadReviews( userId, userName );
                            }
                        }
                    }
                    catch ( final Exception ex )
                    {
                        BookWriterTools.logException( context, "FragmentReviews.loadUserProfile", ex );
                    }
                }
            }
        }
    }
}
