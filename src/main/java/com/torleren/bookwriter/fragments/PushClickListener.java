/*
 * Starts publishing PublishFragment's book when the publish control is tapped. The fragment's
 * uploading flag guards against a second start. This listener puts the fragment's table, rows,
 * icons and spinners into their starting state, then PushStoryRunnable does the upload on a worker
 * thread. The cover row's spinner waits for handler code 3. Offline taps show the not-connected
 * notice and call finishUploading instead.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Starts a publish: it resets the upload rows and runs PushStoryRunnable on a new thread.
 */
final class PushClickListener implements View.OnClickListener {
    private PublishFragment fragment;
    PushClickListener(PublishFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final void onClick(View view) {
        // A tap while uploading is true returns at once and starts no second thread.
        if (fragment.uploading)
            return;

        Book book = fragment.book;
        // Taken before the thread starts. An existing story id makes PushStoryRunnable update that
        // story instead of inserting a new one.
        boolean uploadCover = book.hasStoryId();

        FragmentActivity context = null;
        // When the fragment is not attached, the tap is dropped and uploading is left unchanged.
        if (fragment.isAdded() && !fragment.isDetached()) {
            try {
                context = fragment.getActivity();

                if (BookWriterTools.isNetworkAvailable(context)) {
                    // Set on this thread before the worker starts, so taps during the upload are
                    // ignored.
                    fragment.uploading = true;
                    fragment.publishingTable.setVisibility(View.VISIBLE);
                    // The cover row appears only for books with a cover. Its spinner stays hidden
                    // until handler code 3 arrives.
                    if (book.hasCoverImage())
                        fragment.uploadCoverRow.setVisibility(View.VISIBLE);
                    else
                        fragment.uploadCoverRow.setVisibility(View.GONE);
                    fragment.bookStatusIcon.setVisibility(View.GONE);
                    fragment.coverStatusIcon.setVisibility(View.GONE);
                    // The book spinner starts visible and both status icons hidden, so the rows
                    // show work in progress.
                    fragment.bookProgress.setVisibility(View.VISIBLE);
                    fragment.coverProgress.setVisibility(View.GONE);

                    Thread thread = new Thread(new PushStoryRunnable(fragment, book, uploadCover));
                    // A named thread is easier to pick out in thread dumps.
                    thread.setName("Publishing Book");
                    thread.start();
                } else {
                    BookWriterTools.showNetworkNotConnected(context);
                    fragment.finishUploading();
                }
            } catch (Exception ex) {
                BookWriterTools.logException(context, "BW.FragmentPublish.publishBook", ex);
            }
        }
    }
}
