/*
 * Sends one typed message on a background thread and reports the result to the conversation
 * fragment's handler. It runs only while the fragment is added and both the stored user id and
 * password exist. The request uses those credentials plus the fragment's storyId and userId. When
 * the server returns status 0, a local StoryMessage for the text is appended to the shared
 * messages list and arg1 2 is posted. Any other outcome posts arg1 0 with an error code, or null,
 * and a message string. Exceptions are caught and discarded without logging.
 */
package com.torleren.bookwriter.fragments;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.StoryMessage;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

final class SendMessageRunnable implements Runnable {
    private ConversationFragment owner;
    private final String text;

    SendMessageRunnable(ConversationFragment owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    public final void run() {
        try {
            if ((owner.isAdded()) && (!owner.isDetached())) {
                FragmentActivity localFragmentActivity = owner.getActivity();
                String userId = MyApplication.getUserId(localFragmentActivity);
                String password = MyApplication.getPassword(localFragmentActivity);
                if ((userId != null) && (password != null)) {
                    ObjectResult localObjectResult = WebInterface.userSendMessage(localFragmentActivity, userId, password, owner.storyId, owner.userId, text);
                    Message localMessage = owner.handler.obtainMessage();
                    if (localObjectResult.code == ErrorCode.NoError) {
                        // The Integer status is read only after NoError; 0 counts as sent.
                        if (((Integer)localObjectResult.value).intValue() == 0) {
                            localMessage.arg1 = 2;
                            String userName = MyApplication.getUserName(localFragmentActivity);
                            String toUserId = "";
                            String toUserName = "";
                            // The recipient's id and name are copied from the first message only
                            // when the current user sent it; otherwise both stay empty strings.
                            if (owner.messages != null) {
                                int i = owner.messages.size();
                                if (i > 0) {
                                    StoryMessage firstMessage = (StoryMessage)owner.messages.get(0);
                                    if (firstMessage.fromUserId.equals(userId)) {
                                        toUserId = firstMessage.toUserId;
                                        toUserName = firstMessage.toUserName;
                                    }
                                }
                            }
                            // Built locally from the current user as sender, with the current
                            // time; userId fills both the second and third arguments, and the
                            // final flag is false.
                            StoryMessage sentMessage = new StoryMessage(owner.storyId, userId, userId, userName, toUserId, toUserName, new GregorianCalendar(), text, false);
                            // If no list has been loaded yet, the new message is not kept, but the
                            // handler still receives arg1 2.
                            if (owner.messages != null) {
                                owner.messages.add(sentMessage);
                            }
                        } else {
                            localMessage.arg1 = 0;
                            // The server answered with a non-zero status; unlike the error-code
                            // branch below, the code slot here is null.
                            localMessage.obj = new Object[] { null, owner.getString(R.string.send_message_failed) };
                        }
                    } else {
                        localMessage.arg1 = 0;
                        // The request itself failed; the returned code is passed on with the
                        // generic sending-error text.
                        localMessage.obj = new Object[] { localObjectResult.code, owner.getString(R.string.error_sending_message) };
                    }
                    owner.handler.sendMessage(localMessage);
                }
            }
        } catch (Exception localException) {}
    }
}
