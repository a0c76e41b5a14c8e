package com.torleren.bookwriter.fragments;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

/**
 * Deletes the story on the server, then sets the collaboration's story to "". The outcome is
 * reported to the handler as code 4 or as an error.
 */
final class UnpublishTask implements Runnable {
    private final Book book;
    private PublishFragment fragment;

    UnpublishTask(PublishFragment fragment, Book book) {
        this.fragment=fragment;
        this.book = book;
    }

    @Override
    public final void run() {
        FragmentActivity context = fragment.m();
        String userId = MyApplication.getUserId(context);
        String password = MyApplication.getPassword(context);

        ObjectResult result = WebInterface.storyDelete(context,
                userId, password, book.storyId);

        // The local story id is cleared only when the delete succeeded.
        if (result.code == ErrorCode.NoError)
            BookDatabaseHelper.getInstance(context).clearStoryId(book.bookId);

        // Runs whatever the delete returned. This call's result replaces the delete's and decides
        // the message below.
        result = WebInterface.collaborationUpdateStory(context,
                userId, password, book.collaborationId, "");

        if (result.code == ErrorCode.NoError) {
            String authorName = MyApplication.getUserName(context);
            BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
            db.updateCollaborationVersion(book.bookId, (int) result.value,
                    new GregorianCalendar(), userId, authorName);
            db.clearCollaborationUpdated(book.bookId);
        }

        Message message = fragment.handler.obtainMessage();
        // Success here depends only on the collaboration update.
        if (result.code == ErrorCode.NoError) {
            message.arg1 = 4;
        } else {
            message.arg1 = 0;
            message.arg2 = 1;
            message.obj = new Object[]{result.code,
                    context.getString(R.string.error_unpublish_book)};
        }
        fragment.handler.sendMessage(message);
    }
}
