/*
 * Drives the story-rating and review screens through Robolectric and checks both what the UI shows
 * and what the shared server recorded. Each account() array is read as user id, password and
 * display name, in that order. Stories are published through story() or myPublishedBook, and
 * reviews are written straight to the server with WebInterface.storyRatingInsert, so the screens
 * under test have to fetch them. signIn puts the app's stored credentials back on the book's owner
 * after the reviewer account has been made. rating() scans the server's ratings, and
 * clickPopupItem drives whichever popup window opened last.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityAuthorStories;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityConversation;
import com.torleren.bookwriter.paid.ActivityReviews;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating a story, its reviews, replying and the reviewer's page, reporting a review. */
public class ReviewsTest extends AppTestCase
{
    /**
     * Application context used to resolve the resource strings that toasts and screen texts are
     * compared with, so expected texts match the app's own resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rateAStoryFromItsScreen() throws Exception
    {
        String[] author = account();
        // The nanoTime suffix keeps the title unique, so a lookup by title or a rating by story
        // and user cannot match data left by other tests on the same server.
        String title = "Rated Tale " + System.nanoTime();
        String storyId = story(author, title);
        // A second account does the rating, so the rating is looked up below under this account's
        // id (me[0]), not the author's.
        String[] me = account();

        ActivityStory story = openStory(title);
        shadowOf(story).clickMenuItem(R.id.action_story_rate);
        // Idling the main looper runs the pending fragment transaction; without it
        // findFragmentByTag would not yet see the rate dialog and rate would be null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rate = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("fragment_rate_story");
        View view = rate.getView();
        ((RatingBar) view.findViewById(R.id.rating)).setRating(4);
        ((EditText) view.findViewById(R.id.txtReview)).setText("A fine tale");
        view.findViewById(R.id.btnReview).performClick();

        // Submitting is asynchronous, so the test polls until the server holds a rating for this
        // story by this user, which rating() reports by no longer returning null.
        waitFor(() -> rating(storyId, me[0]) != null);
        StubServer.Rating r = rating(storyId, me[0]);
        assertEquals(4, r.rating);
        assertEquals("A fine tale", r.review);
        // The dialog closes only after the submit completes, so this waits for it to leave the
        // fragment manager before checking the confirmation toast.
        waitFor(() -> !rate.isAdded());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.review_submitted)));
    }

    @Test
    public void aStorysReviewsFromItsExploreCard() throws Exception
    {
        String[] author = account();
        String title = "Reviewed Tale " + System.nanoTime();
        String storyId = story(author, title);
        String[] reader = account();
        // Written directly as the reader account, so the review exists on the server before the
        // launcher ever loads.
        WebInterface.storyRatingInsert(app, reader[0], reader[1], storyId, 1, 5, "Loved it");
        // A further account is made before launching, so the reviews are viewed by someone who is
        // neither the author nor the reviewer.
        account();
        ActivityBookList list = launch();
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_latest)).contains(title));

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).findViewById(R.id.btn_reviews).performClick();

        ActivityReviews reviews = follow(list, ActivityReviews.class);
        waitFor(() -> texts(reviews.getWindow().getDecorView()).contains("Loved it"));
        assertTrue(texts(reviews.getWindow().getDecorView()).contains(reader[2]));
        // For this viewer the reply button stays hidden; replyToAReviewerAndOpenTheirPage shows
        // that the book's owner can press it.
        assertEquals(View.GONE, reviews.findViewById(R.id.btnReply).getVisibility());
    }

    @Test
    public void reviewsOfAStoryGoneFromTheServerShowTheError() throws Exception
    {
        String[] author = account();
        String title = "Vanished Tale " + System.nanoTime();
        String storyId = story(author, title);
        account();
        ActivityBookList list = launch();
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_latest)).contains(title));
        // Deleted only after the card is on screen, so the card can still be clicked but the
        // reviews request for its story id fails.
        WebInterface.storyDelete(app, author[0], author[1], storyId);

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).findViewById(R.id.btn_reviews).performClick();

        ActivityReviews reviews = follow(list, ActivityReviews.class);
        // The expected toast is two resource strings joined by " - ", and it must match exactly.
        String error = app.getString(R.string.error_get_reviews) + " - " + app.getString(R.string.error_incorrect_details);
        waitFor(() -> ShadowToast.showedToast(error));
        // Even when the request fails, the progress bar must end up hidden rather than spinning
        // forever.
        assertEquals(View.GONE, reviews.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void myBooksReviewsClearItsNewRatingsFlag() throws Exception
    {
        String[] me = account();
        Book book = myPublishedBook(me, "Judged Tale " + System.nanoTime());
        String[] reader = account();
        WebInterface.storyRatingInsert(app, reader[0], reader[1], book.storyId, 1, 3, "Fair enough");
        // Making the reader account changed who the app acts as, so the owner's credentials are
        // restored before the launcher opens.
        signIn(me);

        myReviews(book, "Fair enough");

        // myReviews waited for the flag to be set before opening the reviews, so reading it as
        // false here proves that opening them cleared it.
        assertFalse(BookDatabaseHelper.getInstance(app).getBook(book.bookId).hasNewRatings());
    }

    @Test
    public void replyToAReviewerAndOpenTheirPage() throws Exception
    {
        String[] me = account();
        Book book = myPublishedBook(me, "Answered Tale " + System.nanoTime());
        String[] reader = account();
        WebInterface.storyRatingInsert(app, reader[0], reader[1], book.storyId, 1, 2, "Too short");
        signIn(me);
        ActivityReviews reviews = myReviews(book, "Too short");

        reviews.findViewById(R.id.btnReply).performClick();
        ActivityConversation conversation = follow(reviews, ActivityConversation.class);
        // The conversation is keyed by the story and the reviewer's id, both passed as intent
        // extras.
        assertEquals(book.storyId, conversation.getIntent().getStringExtra("STORY_ID"));
        assertEquals(reader[0], conversation.getIntent().getStringExtra("USER_ID"));

        // The review header opens the reviewer's page and carries their id and display name
        // (reader[2]).
        reviews.findViewById(R.id.rlReviewHeader).performClick();
        ActivityAuthorStories page = follow(reviews, ActivityAuthorStories.class);
        assertEquals(reader[0], page.getIntent().getStringExtra("USER_ID"));
        assertEquals(reader[2], page.getIntent().getStringExtra("USER_NAME"));
    }

    @Test
    public void reportAReviewFromItsPopupMenu() throws Exception
    {
        String[] me = account();
        Book book = myPublishedBook(me, "Reported Tale " + System.nanoTime());
        String[] reader = account();
        WebInterface.storyRatingInsert(app, reader[0], reader[1], book.storyId, 1, 1, "Rude words");
        signIn(me);
        ActivityReviews reviews = myReviews(book, "Rude words");

        reviews.findViewById(R.id.btnPopup).performClick();
        clickPopupItem(app.getString(R.string.action_report));
        // Index 2 of the reasons dialog is the choice whose stored reason is checked below against
        // R.string.reason_spam.
        pickDialogItem(2);

        // The rating is marked reported on the server asynchronously, so this polls its reported
        // field until it reaches 1.
        waitFor(() -> rating(book.storyId, reader[0]).reported == 1);
        // Reports pile up across tests on the shared server, so the newest one, at the end of the
        // list, is the one this test sent.
        JSONObject report = server.getReports().get(server.getReports().size() - 1);
        assertEquals(book.storyId, report.getString("StoryID"));
        assertEquals(reader[0], report.getString("RatingUserID"));
        assertEquals(app.getString(R.string.reason_spam), report.getString("Reason"));
        // Once reported, the review's text on screen is replaced by the reported_comment string.
        waitFor(() -> texts(reviews.getWindow().getDecorView()).contains(app.getString(R.string.reported_comment)));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void signIn(String[] account)
    {
        // Only the stored credentials change, with no request to the server; later screens read
        // them from MyApplication.
        MyApplication.setUserId(app, account[0]);
        MyApplication.setPassword(app, account[1]);
    }

    /** A book of mine in the database, published as a story by me. */
    private Book myPublishedBook(String[] me, String name)
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        // A fresh local book named name; its storyId is set next by publishing a story with the
        // same name under the me account.
        Book book = db.insertBook(name);
        book.storyId = story(me, name);
        // The story id is saved into the local row so the launcher can match the book with its
        // server story and ratings.
        db.updateBook(book, false);
        // Re-read from the database so the caller gets the stored state, including bookId and
        // storyId.
        return db.getBook(book.bookId);
    }

    /**
     * From the launcher: the ratings button of my book's card, once the list has marked the book as
     * having new ratings; returns the reviews screen once it shows {@code review}.
     */
    private ActivityReviews myReviews(Book book, String review) throws Exception
    {
        ActivityBookList list = launch();
        // The launcher sets hasNewRatings only after fetching ratings; waiting for it first makes
        // the later check that opening the reviews clears the flag meaningful.
        waitFor(() -> BookDatabaseHelper.getInstance(app).getBook(book.bookId).hasNewRatings());
        bookView(list, book.name, R.id.btnRatings).performClick();
        ActivityReviews reviews = follow(list, ActivityReviews.class);
        // The reviews load asynchronously, so the screen is returned only once the expected review
        // text is visible.
        waitFor(() -> texts(reviews.getWindow().getDecorView()).contains(review));
        return reviews;
    }

    /** Clicks the item titled {@code title} of the popup menu showing. */
    private static void clickPopupItem(String title)
    {
        // The popup opened most recently by the app is the one the preceding click showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findFirst(popup.getContentView(), ListView.class);
        // Items are matched by their toString, which for menu entries is the title shown.
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(items.getItemAtPosition(i).toString()))
            {
                // The row view is built from the adapter so the click carries a real view; i is
                // passed as both position and id.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // Idling the main looper runs the item's click handler before the caller
                // continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // No entry matched the title, so the test fails here instead of silently doing nothing.
        throw new AssertionError("no popup item " + title);
    }

    private static StubServer.Rating rating(String storyId, String userId)
    {
        // Linear scan of every rating the server holds; the first one for this story and user is
        // returned, and null means none yet, which the polling predicates rely on.
        for (StubServer.Rating r : server.getRatings())
            if (r.storyId.equals(storyId) && r.userId.equals(userId))
                return r;
        return null;
    }
}
