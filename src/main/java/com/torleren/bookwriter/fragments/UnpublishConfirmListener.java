package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.model.Book;

/**
 * Runs when the user confirms. It sets the busy flag, shows the spinner and starts UnpublishTask;
 * handler code 4 or 0 clears the flag.
 */
final class UnpublishConfirmListener implements Runnable {

    private final Book book;
    private PublishFragment fragment;

    UnpublishConfirmListener(PublishFragment fragment,Book book){
        this.fragment=fragment;
        this.book = book;
    }

    @Override
    public final void run() {
        // Nothing starts unless o() is true and p() is false, and the busy flag then stays as it
        // was.
        if (!fragment.o() || fragment.p())
            return;

        fragment.uploading = true;
        if (fragment.progressBar != null)
            fragment.progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new UnpublishTask(fragment, book));
        thread.setName("Unpublishing Book");
        thread.start();
    }
}
