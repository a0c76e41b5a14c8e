package com.torleren.bookwriter.fragments;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

/**
 * Deletes the story on the server, then sets the collaboration's story to "" for a collaborative
 * book. The outcome is reported to the handler as code 4 or as an error.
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
        FragmentActivity context = null;
        try {
            if (!fragment.isAdded() || fragment.isDetached())
                return;
            context = fragment.getActivity();
            String userId = MyApplication.getUserId(context);
            String password = MyApplication.getPassword(context);

            // Nothing is sent when no user is logged in or the book has no story id, so the
            // fragment gets no reply in that case.
            if (userId == null || !book.hasStoryId())
                return;

            ObjectResult result = WebInterface.storyDelete(context,
                    userId, password, book.storyId);

            Message message = fragment.handler.obtainMessage();
            // Server codes: 0 success, 1 wrong password, 2 wrong details, 3 not the collaboration
            // owner. Any other code becomes GeneralError.
            if (result.code == ErrorCode.NoError && (int) result.value == 0) {
                // The local story id is cleared only when the delete succeeded.
                book.storyId = null;
                if (book.hasCoverImage())
                    book.newCover = true;
                BookDatabaseHelper.getInstance(context).updateBook(book, true);

                if (book.isCollaborative()) {
                    // A failed collaboration update does not change the unpublish result; it only
                    // skips the local version update.
                    result = WebInterface.collaborationUpdateStory(context,
                            userId, password, book.collaborationId, "");

                    if (result.code == ErrorCode.NoError) {
                        String authorName = MyApplication.getUserName(context);
                        BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
                        db.updateCollaborationVersion(book.bookId, (int) result.value,
                                new GregorianCalendar(), userId, authorName);
                        db.clearCollaborationUpdated(book.bookId);
                    }
                }

                message.arg1 = 4;
            } else if (result.code == ErrorCode.NoError) {
                message.arg1 = 0;
                message.arg2 = 1;
                if ((int) result.value == 1)
                    message.obj = new Object[]{ErrorCode.IncorrectPassword,
                            context.getString(R.string.error_unpublish_book)};
                else if ((int) result.value == 2)
                    message.obj = new Object[]{ErrorCode.IncorrectDetails,
                            context.getString(R.string.error_unpublish_book)};
                else if ((int) result.value == 3)
                    message.obj = new Object[]{ErrorCode.NotCollaborationOwner,
                            context.getString(R.string.error_unpublish_book)};
                else
                    message.obj = new Object[]{ErrorCode.GeneralError,
                            context.getString(R.string.error_unpublish_book)};
            } else {
                message.arg1 = 0;
                message.arg2 = 1;
                message.obj = new Object[]{result.code,
                        context.getString(R.string.error_unpublish_book)};
            }
            fragment.handler.sendMessage(message);
        } catch (Exception ex) {
            // An exception ends the task after logging and no message is sent.
            BookWriterTools.logException(context, "FragmentPublish.unpublishBook", ex);
        }
    }
}
