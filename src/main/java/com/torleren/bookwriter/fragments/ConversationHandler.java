/*
 * Applies the outcome of conversation background work on the handler's thread. Workers post a
 * Message whose arg1 picks one of three actions: show an error, redisplay loaded messages, or
 * finish a send by clearing the input. The handler writes the fragment's sendingMessage flag back
 * to false when a send ends or fails, and every branch that completes hides the progress
 * indicator. Exceptions are caught and logged together with the message contents.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Bound to the looper of the thread that creates it; it applies background results to the
 * conversation fragment.
 */
final class ConversationHandler extends Handler {
    private ConversationFragment owner;

    ConversationHandler(ConversationFragment owner) {
        this.owner = owner;
    }

    public final void handleMessage(Message paramMessage) {
        try {
            // arg1: 0 is an error with obj {ErrorCode, String}, 1 means messages loaded, 2 means a
            // message was sent and the input is cleared.
            switch (paramMessage.arg1) {
                case 0:
                    FragmentActivity localFragmentActivity = owner.getActivity();
                    // Without an attached activity the error is not shown.
                    if (localFragmentActivity != null) {
                        Object[] arrayOfObjects = (Object[])paramMessage.obj;
                        ErrorCode localErrorCode = (ErrorCode)arrayOfObjects[0];
                        String str = (String)arrayOfObjects[1];
                        BookWriterTools.showErrorToast(localFragmentActivity, str, localErrorCode);
                        owner.hideProgress();
                        // sendingMessage goes back to false here and in case 2, which are the two
                        // outcomes of a send.
                        owner.sendingMessage = false;
                    }
                    break;
                case 1:
                    owner.displayMessages();
                    owner.hideProgress();
                    break;
                case 2:
                    // The input is emptied and unfocused before displayMessages redraws the list.
                    owner.messageInput.setText("");
                    owner.messageInput.clearFocus();
                    owner.displayMessages();
                    owner.hideProgress();
                    owner.sendingMessage = false;
                    break;
            }
        } catch (Exception localException) {
            // The log text embeds arg1, arg2 and obj, and obj is written as NULL when it is
            // absent, for example arg1 = 0, arg2 = 0, Obj = NULL.
            BookWriterTools.logException(owner.getActivity(), "FragmentConversation.messageHandler.handleMessage\narg1 = " + String.valueOf(paramMessage.arg1) + "\narg2 = " + String.valueOf(paramMessage.arg2) + "\nObj = " + (paramMessage.obj == null ? "NULL" : paramMessage.obj.toString()), localException);
        }
    }
}
