package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;

final class MessageHandler extends Handler {
    
    private FragmentBookList fragment;
    
    MessageHandler(FragmentBookList f) {
        fragment = f;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // These checks run before the try, so a detached fragment is never refreshed. An
        // IllegalStateException from the refresh is swallowed without logging.
        if (!fragment.isAdded()) {
            return;
        }
        
        if (fragment.isDetached()) {
            return;
        }
        
        FragmentActivity activity = null;
        try {
            activity = fragment.getActivity();

            // Only arg1 of 1 triggers a refresh. Any other value is ignored.
            switch (msg.arg1) {
                case 1:
                    // refresh screen
                    fragment.refreshBooks();
                    break;

            }
        } catch (IllegalStateException e) {
            // this can happen when the activity is closed but there are
            // background tasks running that report back to the main thread
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "FragmentBookList.messageHandler.handleMessage", e);
        }
    }
}
