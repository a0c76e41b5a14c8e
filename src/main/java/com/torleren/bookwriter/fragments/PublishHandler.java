/*
 * Applies the results of background publish and unpublish jobs to the fragment's views. Each
 * Message's arg1 selects an outcome, and arg2 selects either the row or the
 * published-versus-republished wording. Code 3 marks the book row done and starts the cover
 * spinner without ending the busy state, because a cover result (6, or 0 with arg2 2) follows it.
 * Every other handled code calls finishUploading, and unknown arg1 values are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class PublishHandler extends Handler {
    private PublishFragment fragment;
    PublishHandler(PublishFragment fragment){
        this.fragment=fragment;
    }
    // arg1: 0 error, 3 book uploaded, 4 unpublished, 5 book published without cover, 6 cover uploaded.
    // For errors arg2 marks the book (1) or cover (2) row; otherwise 0 is a first publish, 1 a republish.
    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped unless isAdded() is true and isDetached() is false. A dropped
        // message also skips finishUploading.
        if (fragment.isAdded() && !fragment.isDetached()) {
            FragmentActivity context = null;
            try {
                context = fragment.getActivity();

                switch (msg.arg1) {
                    case 0: {
                        // obj must be an Object array holding an ErrorCode and then a message
                        // string. Any other shape throws here, before finishUploading, and is only
                        // logged.
                        Object[] obj = (Object[]) msg.obj;
                        ErrorCode error = (ErrorCode) obj[0];
                        BookWriterTools.showErrorMessage(context, (String) obj[1], error);

                        // The busy state ends before the row icon is chosen. An arg2 other than 1
                        // or 2, such as the 0 that the unpublish task sends, changes no row.
                        fragment.finishUploading();
                        if (msg.arg2 == 1) {
                            fragment.bookProgress.setVisibility(View.GONE);
                            fragment.bookStatusIcon.setVisibility(View.VISIBLE);
                            fragment.bookStatusIcon.setImageResource(R.drawable.error);
                        } else if (msg.arg2 == 2) {
                            fragment.coverProgress.setVisibility(View.GONE);
                            fragment.coverStatusIcon.setVisibility(View.VISIBLE);
                            fragment.coverStatusIcon.setImageResource(R.drawable.error);
                        }
                        break;
                    }
                    // The book is done and the cover upload is still running, so the cover spinner
                    // is shown and finishUploading is deliberately not called.
                    case 3: {
                        fragment.bookProgress.setVisibility(View.GONE);
                        fragment.coverProgress.setVisibility(View.VISIBLE);
                        fragment.bookStatusIcon.setVisibility(View.VISIBLE);
                        fragment.bookStatusIcon.setImageResource(R.drawable.green_tick);
                        break;
                    }
                    // After an unpublish, the labels return to the first-publish state and
                    // unpublish is disabled until the next successful publish.
                    case 4:
                        fragment.unpublishButton.setEnabled(false);
                        fragment.publishButton.setText(R.string.action_publish_book);
                        Toast.makeText(context, context
                                .getString(R.string.book_unpublished), Toast.LENGTH_SHORT).show();
                        fragment.finishUploading();
                        break;
                    // The book was uploaded with no cover to follow, so this ends the run. For
                    // example, a first publish without a cover arrives as arg1 5 with arg2 0 and
                    // shows the published toast; arg2 1 shows the republished toast.
                    case 5: {
                        fragment.unpublishButton.setEnabled(true);
                        fragment.publishButton.setText(R.string.action_republish_book);
                        fragment.bookProgress.setVisibility(View.GONE);
                        fragment.bookStatusIcon.setVisibility(View.VISIBLE);
                        fragment.bookStatusIcon.setImageResource(R.drawable.green_tick);
                        if (msg.arg2 == 0)
                            Toast.makeText(context, context
                                    .getString(R.string.book_published), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, context
                                    .getString(R.string.book_republished), Toast.LENGTH_SHORT).show();

                        fragment.finishUploading();
                        break;
                    }
                    // The cover finished after an earlier 3. It completes the cover row and uses
                    // the same arg2 toast choice as code 5.
                    case 6:
                        fragment.unpublishButton.setEnabled(true);
                        fragment.publishButton.setText(R.string.action_republish_book);
                        fragment.coverProgress.setVisibility(View.GONE);
                        fragment.coverStatusIcon.setVisibility(View.VISIBLE);
                        fragment.coverStatusIcon.setImageResource(R.drawable.green_tick);
                        if (msg.arg2 == 0)
                            Toast.makeText(context, context
                                    .getString(R.string.book_published), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, context
                                    .getString(R.string.book_republished), Toast.LENGTH_SHORT).show();
                        fragment.finishUploading();
                        break;
                }

            } catch (Exception ex) {
                // Failures such as a null row view are logged, and context may still be null if
                // getActivity threw.
                BookWriterTools.logException(context, "FragmentPublish.messageHandler.handleMessage", ex);
            }
        }
    }
}
