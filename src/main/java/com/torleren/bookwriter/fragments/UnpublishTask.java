package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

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
 * Background job that deletes the book's story from the server and reports to fragment.handler.
 * Success is sent as arg1 4. Every failure is sent as arg1 0 with obj holding an {ErrorCode,
 * message} pair.
 * Deletes the story on the server, then sets the collaboration's story to "". The outcome is
 * reported to the handler as code 4 or as an error.
 */
final class UnpublishTask implements Runnable
{
    private final Book book;
    private PublishFragment fragment;

    UnpublishTask(PublishFragment fragment, Book book) {
        this.fragment=fragment;
        this.book = book;
    }

    @Override
    public final void run()
    {
        Activity context = null;
        try
        {
            // unpublish

            if ( fragment.isAdded() && !fragment.isDetached() )
            {
                context = fragment.getActivity();

                // get logged in user details
                String userId = MyApplication.getUserId(context);
                String password = MyApplication.getPassword(context);

                // Nothing is sent when no user is logged in or the book has no story id, so the
                // fragment gets no reply in that case.
                if ( userId != null && fragment.book.hasStoryId() )
                {
                    //Check if connecting to the site was a success
                    ObjectResult result = WebInterface.storyDelete(context,
                            userId, password, book.storyId);

                    final Message msg = fragment.handler.obtainMessage();

                    // result.value is cast to Integer only after the call succeeded. Its value
                    // picks success or the error to report.
                    if ( result.code == ErrorCode.NoError )
                    {
                        // 0 means the server deleted the story. Clearing storyId marks the book
                        // unpublished locally.
                        if ( ( ( Integer ) result.value ) == 0 )
                        {
                            // The local story id is cleared only when the delete succeeded.
                            //update local database record
                            book.storyId = null;
                            if ( book.hasCoverImage() )
                            {
                                book.newCover = true;
                            }
                            final BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance( context );
                            // The local record is written only after the server confirmed the
                            // delete, so a failed call leaves it unchanged.
                            dbHelper.updateBook( book, true );
                            if ( book.isCollaborative() )
                            {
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

                            msg.arg1 = 4;
                        }
                        else if ( ( ( Integer ) result.value ) == 1 )
                        {
                            //password incorrect
                            msg.arg1 = 0;
                            msg.obj = new Object[] {ErrorCode.IncorrectPassword, context.getString( R.string.error_unpublish )};
                        }
                        else if ( ( ( Integer ) result.value ) == 2 )
                        {
                            //incorrect details
                            msg.arg1 = 0;
                            msg.obj = new Object[] {ErrorCode.IncorrectDetails, context.getString( R.string.error_unpublish )};
                        }
                        else if ( ( ( Integer ) result.value ) == 3 )
                        {
                            //user is not the owner of the collaboration
                            msg.arg1 = 0;
                            msg.obj = new Object[] {ErrorCode.NotCollaborationOwner, context.getString( R.string.error_unpublish )};
                        }
                        else
                        {
                            //general error
                            msg.arg1 = 0;
                            msg.obj = new Object[] {ErrorCode.GeneralError, context.getString( R.string.error_unpublish )};
                        }
                    }
                    else
                    {
                        //connection error
                        msg.arg1 = 0;
                        // Connection failures pass the result's own code through rather than a
                        // fixed one.
                        msg.obj = new Object[] {result.code, ( context.getString( R.string.error_unpublish ) )};
                        msg.arg2 = 0;
                    }

                    fragment.handler.sendMessage( msg );
                }
            }
        }
        catch ( final Exception ex )
        {
            // An exception ends the task after logging and no message is sent.
            BookWriterTools.logException( context, "FragmentPublish.unpublishBook", ex );
        }
    }
}
