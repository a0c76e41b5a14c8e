/*
 * Click handler for PublishFragment's unpublish button. While no upload is running, it shows a
 * yes/no dialog and gives it an UnpublishConfirmListener bound to the fragment and its current
 * book. The book is read before the dialog opens, so confirming acts on the book that was current
 * at the click even if fragment.book changes meanwhile.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Asks for confirmation only. The work starts in UnpublishConfirmListener when the user agrees,
 * and declining runs nothing.
 */
final class UnpublishPromptListener implements View.OnClickListener {
    private PublishFragment fragment;
    UnpublishPromptListener(PublishFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final void onClick(View view) {
        // The busy flag is checked here but not set. It is set only after confirmation.
        if (fragment.uploading)
            return;

        Book book = fragment.book;

        FragmentActivity context = null;
        if (fragment.isAdded() && !fragment.isDetached()) {
            try {
                context = fragment.getActivity();

                BookWriterTools.showYesNoDialog(context,
                        context.getString(R.string.confirm_unpublish),
                        context.getString(R.string.confirm_unpublish_detail), true,
                        new UnpublishConfirmListener(fragment,book), null);

            } catch (Exception ex) {
                // context is null here if getActivity was never reached.
                BookWriterTools.logException(context, "BW.FragmentPublish.checkUnpublishBook", ex);
            }
        }
    }
}
