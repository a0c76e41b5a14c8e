/*
 * A Runnable that asks ActivityBookListBase.collaborateBook to share one book, using the user id,
 * name and password that MyApplication holds for the activity. When that call returns false, it
 * posts a CollaborateErrorToastTask with runOnUiThread so the toast is shown from the UI thread.
 * Exceptions are only logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Runnable that collaborates the given book.
 * 
 */
final class CollaborateBookTask implements Runnable {
    
    /**
     * Package-visible so that CollaborateErrorToastTask can reach the fragment's activity.
     */
    final FragmentBookList fragment;
    private final Book book;
    
    CollaborateBookTask(FragmentBookList f, Book b) {
        fragment = f;
        book = b;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        
        try {
            if (!fragment.isAdded()) {
                return;
            }
            
            if (fragment.isDetached()) {
                return;
            }
            
            activity = fragment.getActivity();

            String userId = MyApplication.getUserId(activity);
            String userName = MyApplication.getUserName(activity);
            String password = MyApplication.getPassword(activity);
            boolean success = ActivityBookListBase.collaborateBook(activity,
                    book, userId, password, userName, true);
            // A false result only informs the user; nothing is retried here.
            if (!success) {
                activity.runOnUiThread(new CollaborateErrorToastTask(this));
            }
        } catch (Exception e) {
            BookWriterTools
                    .logException(activity,
                            "BW.FragmentBookList.collaborateBook.Thread", e);
        }

    }

}
