/*
 * Tests the explore page of the book list against the web service, using helpers from PublishTest
 * and WebInterface. Each test creates authors, writes and publishes books and, where needed,
 * copies a story into the local database. It then launches the book list and waits for the
 * sections, which fill in asynchronously, to list the expected titles. Names and titles carry
 * System.nanoTime so each run's rows differ from any already on the server. The section helper
 * reads the texts shown in one recycler view of the explore fragment.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The explore home and its refreshes. */
public class ExploreTest extends AppTestCase
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void exploreShowsEverySection() throws Exception
    {
        String[] me = PublishTest.newAuthor(app, "Explorer " + System.nanoTime());
        String[] other = PublishTest.newAuthor(app, "Storyteller " + System.nanoTime());
        Book rated = PublishTest.writeBook(app, "Loved Tale " + System.nanoTime(), "One", "Much loved.");
        String ratedId = PublishTest.publish(app, rated.bookId);
        Book shelved = PublishTest.writeBook(app, "Shelved Tale " + System.nanoTime(), "One", "Kept.");
        String shelvedId = PublishTest.publish(app, shelved.bookId);
        // Both books are written and published before this author signs in. The rating, nomination
        // and subscription below are then sent with the credentials in me[0] and me[1].
        PublishTest.signIn(app, me);
        WebInterface.storyRatingInsert(app, me[0], me[1], ratedId, 1, 5, "Lovely");
        WebInterface.storyNominateBookOfTheWeek(app, me[0], me[1], ratedId);
        WebInterface.userAddUserSubscription(app, me[0], me[1], other[0]);
        // Copying the second story into the local database is what puts it on the bookshelf
        // section.
        BookDatabaseHelper.getInstance(app).insertStory((Story) WebInterface.storyGet(app, me[0], shelvedId).value);

        ActivityBookList list = launch();
        // The expected book of the week comes from the server response. Its "d" field holds a JSON
        // array as a string, and the title of its first entry is used.
        String botw = new JSONArray(new JSONObject(server.call("StoryGetBookOfTheWeek", "{}")).getString("d")).getJSONObject(0).getString("Title");
        // These three sections depend on the server, so the test polls until all of them show the
        // expected author and title.
        waitFor(() -> section(list, R.id.rv_my_favourite_authors).contains(other[2])
                && section(list, R.id.rv_top_authors).contains(other[2])
                && botw.equals(((TextView) explore(list).getView().findViewById(R.id.txt_book_name)).getText().toString()));

        assertTrue(section(list, R.id.rv_mybookshelf).contains(shelved.name));
        assertTrue(section(list, R.id.rv_popular).contains(shelved.name));
        assertTrue(section(list, R.id.rv_toprated).contains(rated.name));
        assertFalse(section(list, R.id.rv_toprated).contains(shelved.name));
        assertTrue(section(list, R.id.rv_latest).containsAll(Arrays.asList(rated.name, shelved.name)));
        assertTrue(section(list, R.id.rv_unrated).contains(shelved.name));
        assertFalse(section(list, R.id.rv_unrated).contains(rated.name));
    }

    @Test
    public void offlineEachOnlineSectionShowsItsErrorAndTheBookshelfStays() throws Exception
    {
        String[] me = PublishTest.newAuthor(app, "Offline " + System.nanoTime());
        Book book = PublishTest.writeBook(app, "Pocket Tale " + System.nanoTime(), "One", "Carried along.");
        String storyId = PublishTest.publish(app, book.bookId);
        BookDatabaseHelper.getInstance(app).insertStory((Story) WebInterface.storyGet(app, me[0], storyId).value);
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityBookList list = launch();
        settle();

        View explore = explore(list).getView();
        for (int error : new int[] {R.id.error_network_botw, R.id.error_network_popular, R.id.error_network_top_rated, R.id.error_network_latest, R.id.error_network_unrated, R.id.error_network_authors})
            assertEquals(View.VISIBLE, explore.findViewById(error).getVisibility());
        // The bookshelf comes from the local database, so it must still list the book while all
        // six online sections show their error views.
        assertTrue(section(list, R.id.rv_mybookshelf).contains(book.name));
        assertTrue(toastShown(app.getString(R.string.network_not_connected)));
    }

    @Test
    public void refreshShowsAStoryPublishedSinceTheScreenOpened() throws Exception
    {
        String[] me = PublishTest.newAuthor(app, "Refresher " + System.nanoTime());
        ActivityBookList list = launch();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        PublishTest.newAuthor(app, "Newcomer " + System.nanoTime());
        Book book = PublishTest.writeBook(app, "Fresh Ink " + System.nanoTime(), "One", "Just out.");
        PublishTest.publish(app, book.bookId);
        PublishTest.signIn(app, me);
        // The story was published after the screen loaded, so only the refresh below can bring it
        // into the latest section.
        assertFalse(section(list, R.id.rv_latest).contains(book.name));

        shadowOf(list).clickMenuItem(R.id.action_refresh);

        waitFor(() -> section(list, R.id.rv_latest).contains(book.name));
    }

    @Test
    public void aStoryReadFromExploreIsOnTheBookshelfOnReturn() throws Exception
    {
        String[] me = PublishTest.newAuthor(app, "Visitor " + System.nanoTime());
        PublishTest.newAuthor(app, "Host " + System.nanoTime());
        Book book = PublishTest.writeBook(app, "Open Door " + System.nanoTime(), "One", "Come in.");
        String storyId = PublishTest.publish(app, book.bookId);
        PublishTest.signIn(app, me);
        ActivityBookList list = launch();
        waitFor(() -> section(list, R.id.rv_latest).contains(book.name));

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), book.name).performClick();
        // Tapping the cell asks for confirmation. The positive button starts the story screen for
        // a result.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2636, opened.requestCode);
        assertEquals(storyId, opened.intent.getStringExtra("STORY_ID"));
        Activity story = Robolectric.buildActivity(ActivityStory.class, opened.intent).setup().visible().get();
        // The story screen copies the story into the local database. The bookshelf section still
        // must not show it until the result arrives.
        waitFor(() -> BookDatabaseHelper.getInstance(app).getStory(storyId) != null);
        story.finish();
        assertFalse(section(list, R.id.rv_mybookshelf).contains(book.name));

        // Even a cancelled result must make the book list reload the bookshelf.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);

        waitFor(() -> section(list, R.id.rv_mybookshelf).contains(book.name));
    }

    /** The texts shown in the explore section {@code id}. */
    private static List<String> section(ActivityBookList list, int id)
    {
        // A null id lookup or a missing explore view fails here, so each caller needs a section id
        // that is on the explore page.
        return texts(explore(list).getView().findViewById(id));
    }
}
