/*
 * Lists the user's messages and keeps the action bar title in step with whether the first message
 * is new. loadMessages shows the progress bar and starts a MessagesLoader thread, which fills the
 * shared messages field and sends a result to handler. MessagesHandler then calls
 * checkIfNewMessages, displayMessages and hideProgressBar. A tapped row goes through
 * MessageItemClickListener to loadUserProfile, which asks the host ActivityMessagesBase to open
 * the conversation.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torleren.bookwriter.activities.ActivityMessagesBase;
import com.torleren.bookwriter.adapters.MessageAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.StoryMessage;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

public final class MessagesFragment extends Fragment {

    /**
     * Written by the loader thread and read by displayMessages and checkIfNewMessages. Null until
     * a load succeeds; a failed load leaves it unchanged.
     */
    ArrayList messages = null;
    /**
     * Receives loader results: arg1 0 carries an error, arg1 1 a finished load.
     */
    Handler handler = new MessagesHandler(this);
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Passed to every MessageAdapter that displayMessages builds.
     */
    private ActionListener avatarListener = new MessagesAvatarListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                getArguments().containsKey("book_id");
            }
        } catch (Exception e) {
            BookWriterTools.logException(getActivity(), "BW.FragmentMessages.onCreate", e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new MessageItemClickListener(this));

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new fetch starts each time the view is created, so coming back to the fragment reloads
        // the messages.
        loadMessages();
    }

    @Override
    public final void onDestroyView() {
        // listView must already be set here; the adapter is dropped before super.onDestroyView() runs.
        listView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Each call starts a fresh thread; it neither cancels nor waits for an earlier load. With no
     * network, no load runs and the progress bar is hidden.
     */
    public final void loadMessages() {
        if (isAdded() && !isDetached()) {
            FragmentActivity activity = getActivity();

            if (activity != null)
                if (BookWriterTools.isNetworkAvailable(activity)) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);

                    Thread thread = new Thread(new MessagesLoader(this));
                    thread.setName("GetMessages");
                    thread.start();
                } else {
                    BookWriterTools.showNetworkNotConnected(activity);
                    hideProgressBar();
                }
        }
    }

    public final void displayMessages() {
        FragmentActivity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                //noinspection ConstantConditions
                activity = getActivity();

                if (activity != null) {
                    // The scroll position is read before the adapter is replaced, and it is
                    // reapplied only when messages is non-null.
                    int index = listView.getFirstVisiblePosition();
                    View view = listView.getChildAt(0);
                    int top = (view == null) ? 0 : view.getTop();

                    int layoutId;
                    if (MyApplication.isLightTheme(activity))
                        layoutId = R.layout.lv_message;
                    else
                        layoutId = R.layout.lv_message_dark;

                    // With no messages an empty adapter is still set, so earlier rows are cleared.
                    if (messages != null) {
                        listView.setAdapter(new MessageAdapter(activity, layoutId, messages, avatarListener));
                        listView.setSelectionFromTop(index, top);
                    } else
                        listView.setAdapter(new MessageAdapter(activity, layoutId, new ArrayList(), avatarListener));

                    // getView() must return a view here or this throws and is logged. A null or
                    // empty list shows the no_messages text.
                    TextView textView = (TextView) getView().findViewById(R.id.txtMessage);

                    if (messages == null || messages.size() == 0) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.no_messages);
                    } else
                        textView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentMessages.displayMessages", e);
        }
    }

    final void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing for a null user id, or when the host activity is not an ActivityMessagesBase.
     */
    static void loadUserProfile(MessagesFragment fragment, String itemId, String userId, String itemInfo) {
        if (userId != null) {
            FragmentActivity activity = null;
            try {
                if (fragment.isAdded() && !fragment.isDetached()) {
                    //noinspection ConstantConditions
                    activity = fragment.getActivity();
                    if (activity instanceof ActivityMessagesBase)
                        ((ActivityMessagesBase) activity).startConversationActivity(itemId, userId, itemInfo);
                }
            } catch (Exception ex) {
                BookWriterTools.logException(activity, "FragmentMessages.loadUserProfile", ex);
            }
        }
    }

    // Sets the action bar title depending on whether the first message is new
    static void checkIfNewMessages(MessagesFragment fragment) {
        Activity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                //noinspection ConstantConditions
                activity = fragment.getActivity();

                // A null or empty list leaves the title unchanged. The cast needs an
                // AppCompatActivity host; otherwise the exception is logged.
                if (fragment.messages != null && fragment.messages.size() > 0) {
                    if (((StoryMessage) fragment.messages.get(0)).isNew)
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(activity.getString(R.string.new_messages));
                    else
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(activity.getString(R.string.title_my_messages));
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "FragmentMessages.checkIfNewMessages", e);
        }
    }

}
