/*
 * Fills reviewer avatars in ReviewsFragment's list on request. It hands the URL, the user name and
 * the target image view to StoryFragment.loadUserImage with forcing turned off. The fragment
 * supplies the activity used as context, so requests made while it is detached are skipped.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Loads a reviewer's avatar when the adapter asks for it. view must be an ImageView, or the cast
 * fails and is logged.
 */
final class ReviewerAvatarListener implements ActionListener
{
    private ReviewsFragment fragment;

    ReviewerAvatarListener( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void onActionSelected( final String imageUrl, final String userName, final View view, final ImageType imageType, final View[] others )
    {
        FragmentActivity context = null;
        try
        {
            // Outside this check, context stays null and no image load starts.
            if ( fragment.isAdded() && !fragment.isDetached() )
            {
                context = fragment.getActivity();

                // Only imageUrl, userName and view are used. imageType and others are ignored.
                StoryFragment.loadUserImage( imageUrl, context, userName, ( ImageView ) view, false );
            }
        }
        catch ( final Exception ex )
        {
            // Cast and loading failures end here; nothing else is done to the avatar view.
            BookWriterTools.logException( context, "BW.FragmentReviews.mOnAvatarRequestListener", ex );
        }
    }
}
