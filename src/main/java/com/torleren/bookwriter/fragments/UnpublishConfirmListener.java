package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Confirm-button handler for unpublishing a book. The click is ignored unless fragment.isAdded() is
 * true and fragment.isDetached() is false.
 * Runs when the user confirms. It sets the busy flag, shows the spinner and starts UnpublishTask;
 * handler code 4 or 0 clears the flag.
 */
final class UnpublishConfirmListener implements DialogInterface.OnClickListener
{
    private final Book book;
    private PublishFragment fragment;

    UnpublishConfirmListener(PublishFragment fragment,Book book){
        this.fragment=fragment;
        this.book = book;
    }

    @Override
    public final void onClick( final DialogInterface dialog, int which )
    {
        // Nothing starts unless isAdded() is true and isDetached() is false, and the busy flag then
        // stays as it was.
        if ( fragment.isAdded() && !fragment.isDetached() )
        {
            FragmentActivity context = null;
            try
            {
                context = fragment.getActivity();

                //check if there is internet access
                if ( BookWriterTools.isNetworkAvailable( context ) )
                {
                    fragment.uploading = true;
                    if (fragment.progressBar != null)
                        fragment.progressBar.setVisibility(View.VISIBLE);

                    fragment.publishingTable.setVisibility( View.GONE );

                    Thread thread = new Thread(new UnpublishTask(fragment, book));
                    thread.setName("Unpublishing Book");
                    thread.start();
                }
                else
                {
                    BookWriterTools.showNetworkNotConnected( context );
                    fragment.finishUploading();
                }
            }
            catch ( final Exception ex )
            {
                // Failures are logged, not rethrown. Context is still null here if getActivity()
                // threw.
                BookWriterTools.logException( context, "BW.FragmentPublish.checkUnpublishBook.onClick", ex );
            }
        }
    }
}
