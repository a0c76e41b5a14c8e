/*
 * Shows one story conversation: a message list filled from the server on a background thread, an
 * input box and a send button. onCreate reads STORY_ID and USER_ID from the arguments, and
 * onViewCreated starts GetMessagesRunnable, which stores the list in messages and posts to
 * handler. displayMessages builds a ConversationAdapter over that shared list. A tap goes through
 * SendClickListener to sendMessage, which starts SendMessageRunnable; that runnable appends the
 * sent message to the same list. The background runnables and the handler share storyId, userId,
 * messages and sendingMessage through package-private fields.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.ConversationAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

public final class ConversationFragment extends Fragment {
    EditText messageInput;
    /**
     * Taken from the STORY_ID argument; while it is null, GetMessagesRunnable requests nothing.
     */
    String storyId;
    /**
     * From the USER_ID argument and passed with storyId to userGetConversation and
     * userSendMessage. It is separate from the logged-in id that MyApplication supplies.
     */
    String userId;
    private ProgressBar progressBar;
    private ImageButton sendButton;
    ListView messageList;
    /**
     * Set to true when a send starts; while it is true, sendMessage returns at once, so repeated
     * taps do nothing.
     */
    boolean sendingMessage = false;
    /**
     * Null until a fetch succeeds. GetMessagesRunnable replaces it from a background thread,
     * SendMessageRunnable appends to it, and the adapter and ScrollToBottomRunnable read it.
     */
    ArrayList messages = null;
    /**
     * Receives the result messages that GetMessagesRunnable and SendMessageRunnable post from
     * their threads.
     */
    Handler handler = new ConversationHandler(this);
    private ActionListener avatarListener = new ConversationAvatarListener(this);

    public final void onCreate(Bundle localBundle) {
        super.onCreate(localBundle);
        try {
            // USER_ID is read only when STORY_ID is present; without STORY_ID both fields stay
            // null.
            if ((getArguments() != null) && (getArguments().containsKey("STORY_ID"))) {
                storyId = getArguments().getString("STORY_ID");
                userId = getArguments().getString("USER_ID");
            }
        } catch (Exception localException) {
            BookWriterTools.logException(getActivity(), "BW.FragmentConversation.onCreate", localException);
        }
    }

    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {
        View localView = null;
        // The light and dark layouts are interchangeable only if both define the progressBar,
        // btnSend, editMessage and list ids used below.
        if (MyApplication.isLightTheme(getActivity())) {
            localView = paramLayoutInflater.inflate(R.layout.fragment_conversation, paramViewGroup, false);
        } else {
            localView = paramLayoutInflater.inflate(R.layout.fragment_conversation_dark, paramViewGroup, false);
        }
        progressBar = ((ProgressBar)localView.findViewById(R.id.progressBar));
        sendButton = ((ImageButton)localView.findViewById(R.id.btnSend));
        messageInput = ((EditText)localView.findViewById(R.id.editMessage));
        messageList = ((ListView)localView.findViewById(android.R.id.list));
        sendButton.setOnClickListener(new SendClickListener(this));
        return localView;
    }

    public final void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        // The fetch starts only while the fragment is attached to an activity, because the
        // runnable reads credentials through that activity.
        if ((isAdded()) && (!(isDetached()))) {
            FragmentActivity localFragmentActivity = getActivity();
            if (localFragmentActivity != null) {
                // Offline, the not-connected toast is shown and nothing is fetched.
                if (BookWriterTools.isNetworkAvailable(localFragmentActivity)) {
                    // The progress bar stays visible until something hides it after the background
                    // result arrives.
                    showProgress();
                    Thread localThread = new Thread(new GetMessagesRunnable(this));
                    localThread.setName("GetMessages");
                    localThread.start();
                } else {
                    BookWriterTools.showNetworkNotConnected(localFragmentActivity);
                    hideProgress();
                }
            }
        }
    }

    public final void onDestroyView() {
        // Clearing the adapter drops the list view's hold on the adapter, which was built with the
        // activity.
        messageList.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * A fresh adapter is built on every call over the current messages list, using the logged-in
     * user id and the theme's row layout.
     */
    public final void displayMessages() {
        FragmentActivity localActivity = null;
        try {
            if ((isAdded()) && (!(isDetached()))) {
                localActivity = getActivity();
                int i = 0;
                if (localActivity != null) {
                    if (MyApplication.isLightTheme(localActivity)) {
                        i = R.layout.lv_message;
                    } else {
                        i = R.layout.lv_message_dark;
                    }
                    String str = MyApplication.getUserId(localActivity);
                    ConversationAdapter localConversationAdapter = new ConversationAdapter(localActivity, i, str, messages, avatarListener);
                    messageList.setAdapter(localConversationAdapter);
                    // Posted so the selection is applied after the list view has taken the new
                    // adapter.
                    messageList.post(new ScrollToBottomRunnable(this));
                    TextView localTextView = (TextView)getView().findViewById(R.id.txtMessage);
                    // The no-messages text is shown when the list is null or empty, and hidden
                    // otherwise.
                    if ((messages == null) || (messages.size() == 0)) {
                        localTextView.setVisibility(View.VISIBLE);
                        localTextView.setText(R.string.no_messages);
                    } else {
                        localTextView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentConversation.displayMessages", localException);
        }
    }

    final void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    void sendMessage() {
        FragmentActivity localActivity = null;
        try {
            // Returns quietly while a send is already in progress or the fragment is not attached.
            if ((sendingMessage) || (!(isAdded())) || (isDetached())) {
                return;
            }
            localActivity = getActivity();
            String str = messageInput.getText().toString();
            // Text must be longer than four characters and is not trimmed. For example, "okay" (4)
            // gets the too-short toast, while "hello" (5) or four letters plus a space is sent.
            if (str.length() > 4) {
                if (localActivity != null) {
                    if (BookWriterTools.isNetworkAvailable(localActivity)) {
                        // Set before the thread starts, so a second tap during the request hits
                        // the early return above.
                        sendingMessage = true;
                        showProgress();
                        Thread localThread = new Thread(new SendMessageRunnable(this, str));
                        localThread.setName("SendMessage");
                        localThread.start();
                    } else {
                        BookWriterTools.showNetworkNotConnected(localActivity);
                        hideProgress();
                    }
                }
            } else {
                Toast.makeText(localActivity, getString(R.string.message_too_short), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentConversation.sendMessage", localException);
        }
    }
}
