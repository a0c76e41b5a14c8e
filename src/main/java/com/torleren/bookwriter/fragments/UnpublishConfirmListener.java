package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Runs when the user confirms. It sets the busy flag, shows the spinner, hides the publishing
 * table and starts UnpublishTask; handler code 4 or 0 clears the flag. Without internet access it
 * only shows the loading dialog.
 */
final class UnpublishConfirmListener implements DialogInterface.OnClickListener {

    private final Book book;
    private PublishFragment fragment;

    UnpublishConfirmListener(PublishFragment fragment,Book book){
        this.fragment=fragment;
        this.book = book;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing starts unless o() is true and p() is false, and the busy flag then stays as it
        // was.
        if (!fragment.isAdded() || fragment.isDetached())
            return;

        FragmentActivity context = fragment.getActivity();
        //check if there is internet access
        if (!BookWriterTools.isNetworkAvailable(context)) {
            BookWriterTools.showLoadingDialog(context);
            fragment.finishUploading();
            return;
        }

        fragment.uploading = true;
        if (fragment.progressBar != null)
            fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.publishingTable.setVisibility(View.GONE);
        Thread thread = new Thread(new UnpublishTask(fragment, book));
        thread.setName("Unpublishing Book");
        thread.start();
    }
}
