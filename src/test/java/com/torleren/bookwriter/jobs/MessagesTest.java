/*
 * Robolectric tests of messaging between the app's account and other users on the stub server: the
 * unread badge on the book list, the message list, a conversation, sending a reply, the minimum
 * message length, and the server notice banner. me() creates the app's own account through the
 * app's own call, and newUser makes a second user. send posts as that user through WebInterface,
 * so the app finds the message when it checks the server. The user arrays hold the id at index 0
 * and the password at index 1, and friend arrays hold the display name at index 2. The badge check
 * runs on a background thread named CheckNewMessages, and the notice check on one named
 * CheckForMessages; tests that assert the absence of a change wait for those threads by name
 * first.
 */
package com.torleren.bookwriter.jobs;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.activities.ActivityMessagesBase;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityConversation;
import com.torleren.bookwriter.paid.ActivityMessages;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestCase
{
    @Test
    public void theBadgeShowsUnreadMessagesAndOpensThemAsNew() throws Exception
    {
        String[] me = me();
        String[] friend = newUser("Pen Friend " + BookWriterTools.randomString(6));
        // The message goes from the friend to the app's account, so it is unread when the book
        // list starts.
        send(friend, me[0], "story-a", "Hello from a friend");

        ActivityBookList list = launch();
        ImageButton badge = (ImageButton) list.findViewById(R.id.btnMessages);
        // The icon changes only after the background check, so the test polls until the badge
        // shows the new-message drawable.
        waitFor(() -> icon(badge) == R.drawable.ic_message_new);

        badge.performClick();
        ActivityMessages messages = follow(list, ActivityMessages.class);
        // A tap on the badge opens the list in its new-messages mode, with the matching title.
        assertTrue(messages.getIntent().getBooleanExtra(ActivityMessagesBase.EXTRA_NEW_MESSAGES, false));
        assertEquals(messages.getString(R.string.new_messages), messages.getSupportActionBar().getTitle());
    }

    @Test
    public void withNothingUnreadTheBadgeStaysPlain() throws Exception
    {
        String[] me = me();
        String[] friend = newUser("Old Friend " + BookWriterTools.randomString(6));
        send(friend, me[0], "story-b", "Read long ago");
        // Fetches the conversation as the app's account, and the test relies on this to leave
        // nothing unread before launch.
        WebInterface.userGetConversation(RuntimeEnvironment.getApplication(), me[0], me[1], "story-b", friend[0]);

        ActivityBookList list = launch();
        // Asserting the plain icon right away could pass before the check had run, so the test
        // waits for the thread to end first.
        waitForThreads("CheckNewMessages");
        ImageButton badge = (ImageButton) list.findViewById(R.id.btnMessages);
        assertEquals(R.drawable.ic_message, icon(badge));

        badge.performClick();
        ActivityMessages messages = follow(list, ActivityMessages.class);
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(messages.getIntent().getBooleanExtra(ActivityMessagesBase.EXTRA_NEW_MESSAGES, true));
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains("Read long ago"));
        assertEquals(messages.getString(R.string.title_my_messages), messages.getSupportActionBar().getTitle());
    }

    @Test
    public void theMessageListOpensTheConversationTapped() throws Exception
    {
        String[] me = me();
        String[] friend = newUser("Reader " + BookWriterTools.randomString(6));
        send(friend, me[0], "story-c", "Loved chapter two");

        ActivityMessages messages = openMessages(launch());
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains("Loved chapter two"));
        // Besides the text, the row shows the sender's display name, friend[2].
        assertTrue(texts(messages.getWindow().getDecorView()).contains(friend[2]));

        ListView rows = (ListView) messages.findViewById(android.R.id.list);
        // The only conversation is at row 0.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ActivityConversation conversation = follow(messages, ActivityConversation.class);
        assertEquals("story-c", conversation.getIntent().getStringExtra("STORY_ID"));
        assertEquals(friend[0], conversation.getIntent().getStringExtra("USER_ID"));
        // The conversation is keyed by story id and the other user's id, and its subtitle is that
        // user's display name.
        assertEquals(friend[2], conversation.getSupportActionBar().getSubtitle());
    }

    @Test
    public void anEmptyMessageListSaysSo() throws Exception
    {
        me();
        ActivityMessages messages = openMessages(launch());
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains(messages.getString(R.string.no_messages)));
    }

    @Test
    public void replyInAConversation() throws Exception
    {
        String[] me = me();
        String[] friend = newUser("Editor " + BookWriterTools.randomString(6));
        send(friend, me[0], "story-d", "Can we talk about the ending?");
        ActivityConversation conversation = openConversation(launch());
        waitFor(() -> texts(conversation.getWindow().getDecorView()).contains("Can we talk about the ending?"));

        EditText input = (EditText) conversation.findViewById(R.id.editMessage);
        input.setText("Yes, happy to.");
        conversation.findViewById(R.id.btnSend).performClick();
        ListView rows = (ListView) conversation.findViewById(android.R.id.list);
        waitFor(() -> texts(rows).contains("Yes, happy to."));
        // The input is cleared once the reply is sent.
        assertEquals("", input.getText().toString());

        // The reply must be the newest message on the server, from the app's account to the
        // friend, under the same story.
        StubServer.Message sent = last(server.getMessages());
        assertEquals(me[0], sent.fromUserId);
        assertEquals(friend[0], sent.toUserId);
        assertEquals("story-d", sent.storyId);
        assertEquals("Yes, happy to.", sent.text);
    }

    @Test
    public void aMessageOfFourLettersIsNotSent() throws Exception
    {
        String[] me = me();
        String[] friend = newUser("Critic " + BookWriterTools.randomString(6));
        send(friend, me[0], "story-e", "Too long?");
        ActivityConversation conversation = openConversation(launch());
        // The server's message count before the tap, which must not change.
        int before = server.getMessages().size();

        ((EditText) conversation.findViewById(R.id.editMessage)).setText("Okay");
        conversation.findViewById(R.id.btnSend).performClick();
        // The toast is checked straight after the click, before settle, so the length check runs
        // during the click itself; "Okay" has 4 letters and is refused.
        assertTrue(ShadowToast.showedToast(conversation.getString(R.string.message_too_short)));
        settle();
        assertEquals(before, server.getMessages().size());
    }

    @Test
    public void theServerNoticeShowsOnceAndATapHidesIt() throws Exception
    {
        String notice = "Maintenance tonight " + BookWriterTools.randomString(6);
        // A notice set here is cleared in finally, so it does not carry into later tests even when
        // an assertion fails.
        server.setMessage(notice);
        try
        {
            ActivityBookList list = launch();
            TextView banner = (TextView) list.findViewById(R.id.txtMessage);
            waitFor(() -> banner.getVisibility() == View.VISIBLE);
            assertEquals(notice, banner.getText().toString().trim());

            banner.performClick();
            // Advances the main looper clock by 400 ms, so work posted with a delay up to that
            // runs before the GONE check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(View.GONE, banner.getVisibility());

            // the same notice is not shown again
            ActivityBookList again = launch();
            // Waits for the notice check of the second launch, so GONE is asserted after the check
            // and not before it.
            waitForThreads("CheckForMessages");
            assertEquals(View.GONE, again.findViewById(R.id.txtMessage).getVisibility());
        }
        finally
        {
            server.setMessage(null);
        }
    }

    /** The app's account, made through its own call before the start: {id, password}. */
    private static String[] me()
    {
        Application app = RuntimeEnvironment.getApplication();
        BookWriterTools.getOrCreateUser(app);
        // The password is read after getOrCreateUser, so it belongs to the account that call made
        // or found.
        return new String[] { MyApplication.getUserId(app), MyApplication.getPassword(app) };
    }

    private static void send(String[] from, String toUserId, String storyId, String text)
    {
        // A value of 0 from userSendMessage is taken as success.
        assertEquals(0, WebInterface.userSendMessage(RuntimeEnvironment.getApplication(), from[0], from[1], storyId, toUserId, text).value);
    }

    private static ActivityMessages openMessages(ActivityBookList list)
    {
        list.findViewById(R.id.btnMessages).performClick();
        return follow(list, ActivityMessages.class);
    }

    private static ActivityConversation openConversation(ActivityBookList list) throws Exception
    {
        ActivityMessages messages = openMessages(list);
        ListView rows = (ListView) messages.findViewById(android.R.id.list);
        // Rows are loaded in the background, so this waits for the first row before tapping it.
        waitFor(() -> rows.getChildCount() > 0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return follow(messages, ActivityConversation.class);
    }

    private static int icon(ImageButton button)
    {
        // The drawable resource the button's image was created from, compared with R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Waits until the app's background threads of this name have finished. */
    private static void waitForThreads(String name) throws Exception
    {
        waitFor(() -> !running(name));
        // After the threads end, idling the main looper applies anything they posted to the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T last(List<T> list)
    {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }
}
