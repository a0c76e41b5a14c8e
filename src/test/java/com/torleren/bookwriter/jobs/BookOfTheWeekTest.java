/*
 * Drives the book-of-the-week feature against the test server: the explore home card, nominating
 * from a story's menu, and the nomination screen. Accounts and stories are made with account() and
 * story(). Votes are cast directly through WebInterface, and bookOfTheWeek() reads the current
 * winner back from the server. winBookOfTheWeek keeps voting with fresh accounts until a story
 * wins. oneVoteShort uses it on a rival so that a single nomination made through the UI changes
 * the winner. Titles carry System.nanoTime() to stay unique on the shared server, and account() is
 * called again whenever the acting user must not be the author.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.model2.WebService;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityNominateBOTW;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book of the week on the explore home, nominating from a story, the nomination screen. */
public class BookOfTheWeekTest extends AppTestCase
{
    /**
     * Context for strings and WebInterface calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theBookOfTheWeekShowsOnTheExploreHome() throws Exception
    {
        // The account array is used as id at index 0, password at index 1 and display name at
        // index 2, which the card must show as the author.
        String[] author = account();
        String title = "Weekly Tale " + System.nanoTime();
        String storyId = story(author, title);
        winBookOfTheWeek(storyId);
        // A second account, so the viewer of the card is not the author.
        account();

        ActivityBookList list = launch();

        View explore = explore(list).getView();
        // The card fills in after a server fetch, so the test waits for the title before checking
        // the other fields.
        waitFor(() -> title.equals(((TextView) explore.findViewById(R.id.txt_book_name)).getText().toString()));
        assertEquals(author[2], ((TextView) explore.findViewById(R.id.txt_author)).getText().toString());
        assertEquals("About " + title, ((TextView) explore.findViewById(R.id.txt_synopsis)).getText().toString());

        explore.findViewById(R.id.rl_book_of_the_week).performClick();
        // Tapping the card asks for confirmation; the positive button opens the story screen with
        // its id in STORY_ID.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(storyId, follow(list, ActivityStory.class).getIntent().getStringExtra("STORY_ID"));

        // The next-book button leads to the nomination screen.
        explore.findViewById(R.id.btn_next_book).performClick();
        follow(list, ActivityNominateBOTW.class);
    }

    @Test
    public void nominateAStoryFromItsScreen() throws Exception
    {
        String title = "Nominee " + System.nanoTime();
        String storyId = story(account(), title);
        // The story now has as many votes as the current winner, so one more vote from the UI
        // makes it win.
        oneVoteShort(storyId);
        // A fresh account that is neither the author nor an earlier voter.
        account();
        ActivityStory story = openStory(title);

        shadowOf(story).clickMenuItem(R.id.action_story_nominate);
        // Before sending, a confirmation dialog shows the nomination details.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(app.getString(R.string.nominate_detail)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.nomination_added)));
        // Because the story was one vote short, becoming the winner proves the UI vote reached the
        // server.
        assertEquals(storyId, bookOfTheWeek());
    }

    @Test
    public void myOwnStoryCannotBeNominated() throws Exception
    {
        String title = "Vain Tale " + System.nanoTime();
        // No new account is made here, so the signed-in user is the author and the menu shows the
        // refusal instead.
        story(account(), title);
        ActivityStory story = openStory(title);

        shadowOf(story).clickMenuItem(R.id.action_story_nominate);

        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(app.getString(R.string.cannot_nominate_own_story_detail)));
    }

    @Test
    public void nominateAStoryIHaveReadFromTheNominationScreen() throws Exception
    {
        String title = "Read Tale " + System.nanoTime();
        String storyId = story(account(), title);
        oneVoteShort(storyId);
        ActivityNominateBOTW nominate = nominationScreenAfterReading(storyId, title);
        View button = nominate.findViewById(R.id.btn_nominate);
        // Nominate stays disabled until a story in the list is selected.
        assertFalse(button.isEnabled());

        storyCell(nominate.findViewById(android.R.id.list), title).performClick();
        assertTrue(button.isEnabled());
        button.performClick();

        // The screen closes itself after a successful nomination.
        waitFor(() -> nominate.isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.nomination_added)));
        assertEquals(storyId, bookOfTheWeek());
    }

    @Test
    public void aNominationThatFailedCanBeSentAgain() throws Exception
    {
        String title = "Retried Tale " + System.nanoTime();
        String storyId = story(account(), title);
        oneVoteShort(storyId);
        ActivityNominateBOTW nominate = nominationScreenAfterReading(storyId, title);
        storyCell(nominate.findViewById(android.R.id.list), title).performClick();
        // WebInterface keeps its service in a static field, so it is read and written with a null
        // owner.
        Field service = WebInterface.class.getDeclaredField("service");
        service.setAccessible(true);
        Object reachable = service.get(null);
        try
        {
            // Requests are pointed at an endpoint that nothing answers, so the nomination fails
            // with a network error.
            service.set(null, new WebService("https://localhost:1/webservice.asmx/"));
            nominate.findViewById(R.id.btn_nominate).performClick();
            String error = app.getString(R.string.error_nominating_book_of_the_week) + " - " + app.getString(R.string.network_not_connected);
            // The test waits for both the toast and the end of the NominatingBook task, so the
            // service is not put back while a request is still running.
            waitFor(() -> ShadowToast.showedToast(error) && !running("NominatingBook"));
        }
        finally
        {
            // Putting the service back in finally keeps later tests from using the dead endpoint
            // if the wait fails.
            service.set(null, reachable);
        }
        // After the failure the screen stays open with its selection, so pressing again resends
        // the same nomination.
        assertFalse(nominate.isFinishing());

        nominate.findViewById(R.id.btn_nominate).performClick();

        waitFor(() -> nominate.isFinishing());
        assertEquals(storyId, bookOfTheWeek());
    }

    @Test
    public void theNominationScreenWithNothingReadAndItsHint() throws Exception
    {
        // A fresh account that has read nothing, so the nomination list is empty and the hint
        // appears.
        account();
        ActivityBookList list = launch();
        explore(list).getView().findViewById(R.id.btn_next_book).performClick();
        ActivityNominateBOTW first = follow(list, ActivityNominateBOTW.class);
        waitFor(() -> first.findViewById(R.id.txtMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, first.findViewById(R.id.messagePopup).getVisibility());

        // Dismissing the hint is remembered, so the next visit keeps it hidden.
        first.findViewById(R.id.dismiss).performClick();

        explore(list).getView().findViewById(R.id.btn_next_book).performClick();
        assertEquals(View.GONE, follow(list, ActivityNominateBOTW.class).findViewById(R.id.messagePopup).getVisibility());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A new account reads the story; from the launcher, the explore home's next button. */
    private ActivityNominateBOTW nominationScreenAfterReading(String storyId, String title) throws Exception
    {
        String[] me = account();
        // Fetching the story as this account counts as reading it, which puts it on the nomination
        // list.
        WebInterface.storyGet(app, me[0], storyId);
        ActivityBookList list = launch();
        explore(list).getView().findViewById(R.id.btn_next_book).performClick();
        ActivityNominateBOTW nominate = follow(list, ActivityNominateBOTW.class);
        // The list loads from the server, so the test waits until the title appears.
        waitFor(() -> texts(nominate.findViewById(android.R.id.list)).contains(title));
        return nominate;
    }

    /** Nominates {@code storyId} by new accounts until it is the book of the week; returns its votes. */
    private int winBookOfTheWeek(String storyId) throws Exception
    {
        int votes = 0;
        // Each pass uses a new account so every vote counts. If the story wins after three votes,
        // the method returns 3.
        while (!storyId.equals(bookOfTheWeek()))
        {
            String[] voter = account();
            WebInterface.storyNominateBookOfTheWeek(app, voter[0], voter[1], storyId);
            votes++;
        }
        return votes;
    }

    /**
     * Gives {@code storyId} as many votes as a new book of the week, which keeps the title as it was
     * nominated first: one more vote makes {@code storyId} the book of the week.
     */
    private void oneVoteShort(String storyId) throws Exception
    {
        // The rival wins with its own count of votes. The story then gets the same number, and at
        // a tie the rival stays the winner. For example, with 2 votes each, one UI vote gives the
        // story 3 and the win.
        int votes = winBookOfTheWeek(story(account(), "Rival " + System.nanoTime()));
        for (int i = 0; i < votes; i++)
        {
            String[] voter = account();
            WebInterface.storyNominateBookOfTheWeek(app, voter[0], voter[1], storyId);
        }
    }

    /** The story id the stub gives as the book of the week, or null. */
    private static String bookOfTheWeek() throws Exception
    {
        // The server returns JSON whose "d" field holds a JSON array as a string, so the text is
        // parsed twice.
        JSONArray rows = new JSONArray(new JSONObject(server.call("StoryGetBookOfTheWeek", "{}")).getString("d"));
        // An empty array gives null, so winBookOfTheWeek keeps voting while no story has won.
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString("StoryID");
    }
}
