/*
 * Fetches the current user's stories from the server with WebInterface.storyGetForUser. It keeps
 * them in fragment.remoteBooks after passing them through BookWriterTools.filterUnderEighteen,
 * then asks the fragment's refreshHandler to redraw the list. The list is replaced only on
 * ErrorCode.NoError; any other code leaves remoteBooks untouched and sends no refresh.
 */
package com.torleren.bookwriter.fragments;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class LoadUserTask implements Runnable {
    
    private FragmentBookList fragment;
    
    LoadUserTask(FragmentBookList f) {
        fragment = f;
    }

    @Override
    public final void run() {
        
        if (!fragment.isAdded()) {
            return;
        }
        
        if (fragment.isDetached()) {
            return;
        }
        
        FragmentActivity activity = fragment.getActivity();

        ListResult remoteStories = WebInterface.storyGetForUser(activity,
                MyApplication.getUserId(activity));
        if (remoteStories.code != ErrorCode.NoError) {
            return;            
        }
        
        fragment.remoteBooks = BookWriterTools.filterUnderEighteen(activity, remoteStories.items);
        
        // Posting through refreshHandler, rather than calling refreshBooks here, hands the redraw
        // to the handler's thread.
        Message message = fragment.refreshHandler.obtainMessage();
        message.arg1 = 1; // run refreshHandler
        fragment.refreshHandler.sendMessage(message);
    }
}
