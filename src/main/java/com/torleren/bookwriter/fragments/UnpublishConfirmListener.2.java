package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Confirm-button handler for unpublishing a book. The click is ignored unless fragment.o() is true
 * and fragment.p() is false.
 */
final class UnpublishConfirmListener implements DialogInterface.OnClickListener
{
    private final Book book;
    private StorySync fragment;

    UnpublishConfirmListener( final StorySync fragment, final Book book )
    {
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final void onClick( final DialogInterface dialog, int which )
    {
        if ( fragment.o() && !fragment.p() )
        {
            FragmentActivity context = null;
            try
            {
                context = fragment.m();

                //check if there is internet access
                if ( BookWriterTools.isNetworkAvailable( context ) )
                {
                    StorySync.prepareUnpublish( fragment );

                    fragment.publishingTable.setVisibility( View.GONE );

                    StorySync.startUnpublish( fragment, book );
                }
                else
                {
                    BookWriterTools.showLoadingDialog( context );
                    fragment.finishUploading();
                }
            }
            catch ( final Exception ex )
            {
                // Failures are logged, not rethrown. Context is still null here if m() threw.
                BookWriterTools.logException( context, "BW.FragmentPublish.checkUnpublishBook.onClick", ex );
            }
        }
    }
}
