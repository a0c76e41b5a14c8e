/*
 * Uploads a book's story to the server and reports each outcome as Messages to PublishFragment's
 * handler. With uploadCover true it updates the story already at book.storyId. Otherwise it
 * inserts a new story under a random 64-character id, as a plain or collaborative story, and for a
 * collaborative insert it also updates the collaboration. A success, or a failed call whose story
 * is afterwards found on the server for this user, sends 3 or 5, and failures send 0. After a 3
 * the cover is uploaded and a second message, 6 or 0, follows.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

final class PushStoryRunnable implements Runnable {

    private final Book book;
    /**
     * True selects storyUpdate on the existing id, false an insert under tempStoryId. It also
     * decides arg2 on success messages: 1 for true, 0 for false.
     */
    private final boolean uploadCover;
    private PublishFragment fragment;

    PushStoryRunnable(PublishFragment fragment, Book book, boolean uploadCover) {
        this.fragment=fragment;
        this.book = book;
        this.uploadCover = uploadCover;
    }

    @Override
    public final void run() {
        // When the fragment is not attached nothing is sent, so the handler never runs
        // finishUploading for this run.
        if (!fragment.isAdded() || fragment.isDetached())
            return;

        FragmentActivity context;
        String userId = MyApplication.getUserId(fragment.getActivity());

        if (fragment.isAdded() && !fragment.isDetached()) {
            context = null;
            try {
                context = fragment.getActivity();

                // With no network no message is posted; the busy state is ended here directly
                // instead.
                if (!BookWriterTools.isNetworkAvailable(context)) {
                    BookWriterTools.showNetworkNotConnected(context);
                    fragment.finishUploading();
                    return;
                }

                String password = MyApplication.getPassword(context);
                // The id is chosen on the client, so it is known even when the insert's reply is
                // lost and can be checked afterwards with storyGet.
                String tempStoryId = BookWriterTools.randomString(64);
                int freeLimit = BookWriterTools.getFreeLimit(context);

                ObjectResult result;
                if (uploadCover)
                    result = WebInterface.storyUpdate(context, userId, password,
                            book.storyId, book.name, freeLimit, book.language,
                            book.getPublishJson(context).toString(), book.ageRating,
                            book.synopsis, book.tags, book.category, book.font, book.getWordCount(context));
                else {
                    if (book.isCollaborative())
                        result = WebInterface.storyInsertCollaboration(context, userId, password,
                                tempStoryId, book.name, freeLimit, book.language,
                                book.getPublishJson(context).toString(), book.ageRating,
                                book.synopsis, book.tags, book.category, book.collaborationId, book.font,
                                book.getWordCount(context));
                    else
                        result = WebInterface.storyInsert(context, userId, password,
                                tempStoryId, book.name, freeLimit, book.language,
                                book.getPublishJson(context).toString(), book.ageRating,
                                book.synopsis, book.tags, book.category, book.font, book.getWordCount(context));
                    // For a collaborative insert that the server accepted (value 0), the book
                    // takes the new story id and newCover is cleared before the collaboration is
                    // updated with tempStoryId. The collaboration version is stored only on a
                    // NoError reply, and a failure here does not change the message built below.
                    if (book.isCollaborative() && result.code == ErrorCode.NoError &&
                            (int) result.value == 0) {
                        book.storyId = tempStoryId;
                        book.newCover = false;
                        ObjectResult collaborationResult =
                                WebInterface.collaborationUpdate(context,
                                        userId, password, book.collaborationId, book.name,
                                        book.toJsonString(context), tempStoryId);
                        if (collaborationResult.code == ErrorCode.NoError) {
                            String authorName = MyApplication.getUserName(context);
                            BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
                            db.updateCollaborationVersion(book.bookId, (int) collaborationResult.value,
                                    new GregorianCalendar(), userId, authorName);
                            db.clearCollaborationUpdated(book.bookId);
                        }
                    }
                }

                Message message = fragment.handler.obtainMessage();
                // Mapping of server values: 0 is success. 1 is UserDoesntExist. 2 is
                // StoryDoesntExist on an update but GeneralError on an insert. 3 is DuplicateName
                // and 4 is NotCollaborationOwner. Any other value is GeneralError. Every error
                // marks the book row (arg2 1), and values from 3 upward use the collaboration
                // error strings.
                if (result.code == ErrorCode.NoError) {
                    if ((int) result.value == 0) {
                        // Only an insert saves the new story id locally, because an update already
                        // has one.
                        if (!uploadCover) {
                            book.storyId = tempStoryId;
                            BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
                            db.updateBook(book, true);
                        }
                        // A book with a cover gets code 3 and then the cover upload below; without
                        // a cover, code 5 ends the run. Example: a republish of a book without a
                        // cover that returns value 0 sends arg1 5 and arg2 1.
                        if (book.hasCoverImage())
                            message.arg1 = 3;
                        else {
                            message.arg1 = 5;
                            if (uploadCover)
                                message.arg2 = 1;
                            else
                                message.arg2 = 0;
                        }
                    } else if ((int) result.value == 1) {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{ErrorCode.UserDoesntExist,
                                    context.getString(R.string.error_republish)};
                        else
                            message.obj = new Object[]{ErrorCode.UserDoesntExist,
                                    context.getString(R.string.error_publish)};
                    } else if ((int) result.value == 2) {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{ErrorCode.StoryDoesntExist,
                                    context.getString(R.string.error_republish)};
                        else
                            message.obj = new Object[]{ErrorCode.GeneralError,
                                    context.getString(R.string.error_publish)};
                    } else if ((int) result.value == 4) {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{ErrorCode.NotCollaborationOwner,
                                    context.getString(R.string.error_republish_collaboration)};
                        else
                            message.obj = new Object[]{ErrorCode.NotCollaborationOwner,
                                    context.getString(R.string.error_publish_collaboration)};
                    } else if ((int) result.value == 3) {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{ErrorCode.DuplicateName,
                                    context.getString(R.string.error_republish_collaboration)};
                        else
                            message.obj = new Object[]{ErrorCode.DuplicateName,
                                    context.getString(R.string.error_publish_collaboration)};
                    } else {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{ErrorCode.GeneralError,
                                    context.getString(R.string.error_republish_collaboration)};
                        else
                            message.obj = new Object[]{ErrorCode.GeneralError,
                                    context.getString(R.string.error_publish_collaboration)};
                    }
                } else {
                    // The request may have reached the server anyway; check whether the story exists for this user
                    ObjectResult storyResult = WebInterface.storyGet(context, userId, tempStoryId);
                    // The story counts as published only when storyGet succeeds, returns a Story,
                    // and that Story's userId equals this user; the same 3 or 5 path as a direct
                    // success then runs. Otherwise the original result.code is reported with the
                    // publish or republish error text.
                    if (storyResult.code == ErrorCode.NoError && storyResult.value != null &&
                            ((Story) storyResult.value).userId.equals(userId)) {
                        if (!uploadCover) {
                            book.storyId = tempStoryId;
                            BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
                            db.updateBook(book, true);
                        }
                        if (book.hasCoverImage())
                            message.arg1 = 3;
                        else {
                            message.arg1 = 5;
                            if (uploadCover)
                                message.arg2 = 1;
                            else
                                message.arg2 = 0;
                        }
                    } else {
                        message.arg1 = 0;
                        message.arg2 = 1;
                        if (uploadCover)
                            message.obj = new Object[]{result.code,
                                    context.getString(R.string.error_republish)};
                        else
                            message.obj = new Object[]{result.code,
                                    context.getString(R.string.error_publish)};
                    }
                }
                // arg1 is read before sendMessage because, once dispatched, the handler recycles
                // the Message and its fields may be reset or reused.
                boolean coverPending = message.arg1 == 3;
                fragment.handler.sendMessage(message);

                // The cover is uploaded whenever code 3 was sent, after a direct or confirmed
                // success, and only when the book has a cover.
                if (coverPending) {
                    // The cover upload runs on this thread after the 3 has been posted, so the
                    // handler can show the cover spinner while it waits.
                    ObjectResult coverResult = WebInterface.storyUploadCover(context, userId, password, book);

                    // A fresh Message is needed because the first one now belongs to the handler.
                    // Success sends 6 with the same arg2 rule as code 5, and failure sends 0 with
                    // arg2 2 to mark the cover row.
                    message = fragment.handler.obtainMessage();
                    if (coverResult.code == ErrorCode.NoError) {
                        message.arg1 = 6;
                        if (uploadCover)
                            message.arg2 = 1;
                        else
                            message.arg2 = 0;
                    } else {
                        message.arg1 = 0;
                        message.arg2 = 2;
                        message.obj = new Object[]{result.code,
                                context.getString(R.string.error_uploading_cover)};
                    }
                    fragment.handler.sendMessage(message);
                }
            } catch (Exception ex) {
                // An exception ends the run with no further message, so for that case the handler
                // never calls finishUploading.
                BookWriterTools.logException(context, "BW.FragmentPublish.pushStory", ex);
            }
        }
    }
}
