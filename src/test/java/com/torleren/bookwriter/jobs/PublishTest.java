/*
 * Tests publishing a book as a story on the stub server: the publish screen's checklist, first
 * publish and republish, a collaborative book, unpublishing, and the My Stories list with delete
 * and import. Each test makes a fresh account with newAuthor and books with writeBook, naming both
 * with System.nanoTime() so records from other tests never share a name. publish drives
 * ActivityPublish as a user would and returns the story id written to the book. The checks compare
 * the server's records, the local book row and the screen. The static helpers are package-visible
 * so other tests in the package can build authors, books and published stories the same way.
 */
package com.torleren.bookwriter.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityMyProfile;
import com.torleren.bookwriter.paid.ActivityMyStories;
import com.torleren.bookwriter.paid.ActivityPublish;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publish or republish, unpublish, my published stories. */
public class PublishTest extends AppTestCase
{
    /**
     * The application context every helper and assertion here uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void publishAndRepublishFromTheBookCard() throws Exception
    {
        String[] me = newAuthor(app, "Publisher " + System.nanoTime());
        keepBooksPrivate();
        // Chapters are given as name and text pairs: "Harbour" then "Storm".
        Book book = writeBook(app, "Salt Road " + System.nanoTime(), "Harbour", "The boats came in.", "Storm", "The sky went black.");
        // The cover name is saved on the book and a JPEG is written under that name, so publishing
        // has a cover to upload.
        book.coverImage = "cover.jpg";
        BookDatabaseHelper.getInstance(app).updateBook(book, true);
        writeCover(book.coverImage);

        ActivityBookList list = launch();
        settle();
        // Opens the publish screen from the button on this book's card in the list.
        bookView(list, book.name, R.id.btnPublishOptions).performClick();
        ActivityPublish publish = follow(list, ActivityPublish.class);
        // With a synopsis and a cover present, those checklist cards are hidden. Unpublish stays
        // disabled until a story exists.
        assertEquals(View.GONE, publish.findViewById(R.id.card_synopsis).getVisibility());
        assertEquals(View.GONE, publish.findViewById(R.id.card_book_cover).getVisibility());
        assertFalse(publish.findViewById(R.id.btnUnpublish).isEnabled());

        publish.findViewById(R.id.btnPublish).performClick();
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        waitFor(() -> toastShown(app.getString(R.string.book_published)));
        // Publishing writes the new story id onto the local book.
        String storyId = db.getBook(book.bookId).storyId;
        StubServer.Story story = server.getStory(storyId);
        assertEquals(book.name, story.title);
        assertEquals(me[0], story.userId);
        assertNull(story.collaborationId);
        // The book's tags "sea|night" reach the server split on "|" into a list.
        assertEquals(Arrays.asList("sea", "night"), story.tags);
        assertEquals("FN", story.category);
        assertTrue(story.text.contains("The sky went black."));
        // The cover is renamed to the story id: storyId + ".jpg".
        assertEquals(storyId + ".jpg", story.coverFileName);
        assertTrue(new File(server.getDataDir(), "covers/" + storyId + ".jpg").exists());
        // Once published, the button is relabelled to republish and unpublish is enabled.
        assertEquals(app.getString(R.string.action_republish_book), ((Button) publish.findViewById(R.id.btnPublish)).getText().toString());
        assertTrue(publish.findViewById(R.id.btnUnpublish).isEnabled());

        // Index 1 is the second chapter, "Storm", whose changed text must appear in the
        // republished story.
        Chapter storm = db.getChapters(book.bookId).get(1);
        storm.setScript("The sky cleared.");
        db.saveChapter(storm);
        publish.findViewById(R.id.btnPublish).performClick();
        waitFor(() -> toastShown(app.getString(R.string.book_republished)));
        // Republishing raises the version to 2 and keeps the story id on the book.
        assertEquals(2, story.version);
        assertTrue(story.text.contains("The sky cleared."));
        assertEquals(storyId, db.getBook(book.bookId).storyId);
    }

    @Test
    public void aCollaborativeBookIsPublishedIntoItsCollaboration() throws Exception
    {
        newAuthor(app, "Partner " + System.nanoTime());
        Book book = writeBook(app, "Shared Tide " + System.nanoTime(), "One", "Together.");
        ActivityBookList list = launch();
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        // The test waits until the book, once the list is launched, has become collaborative
        // before publishing it.
        waitFor(() -> db.getBook(book.bookId).isCollaborative());

        String storyId = publish(app, book.bookId);

        String collaborationId = db.getBook(book.bookId).collaborationId;
        // The story and the collaboration must point at each other.
        assertEquals(collaborationId, server.getStory(storyId).collaborationId);
        assertEquals(storyId, server.getCollaboration(collaborationId).storyId);
    }

    @Test
    public void theChecklistShowsWhatIsMissingAndItsFixButtonsOpenTheEditors() throws Exception
    {
        newAuthor(app, "Novice " + System.nanoTime());
        // Flagging the name as not set makes the user profile card appear in the checklist.
        MyApplication.setUserNameWithFlag(app, MyApplication.getUserName(app), false);
        // A bare book with no synopsis, category, language, tags or cover, so every card below
        // shows and Publish is disabled.
        Book book = BookDatabaseHelper.getInstance(app).insertBook("Bare Bones " + System.nanoTime());
        ActivityPublish publish = Robolectric.buildActivity(ActivityPublish.class,
                new Intent(app, ActivityPublish.class).putExtra("book_id", book.bookId)).setup().visible().get();

        for (int card : new int[] {R.id.card_user_profile, R.id.card_synopsis, R.id.card_category, R.id.card_language, R.id.card_tags, R.id.card_book_cover})
            assertEquals(View.VISIBLE, publish.findViewById(card).getVisibility());
        assertFalse(publish.findViewById(R.id.btnPublish).isEnabled());

        // The fix buttons open the chapter list for this book and the profile screen.
        publish.findViewById(R.id.btn_fix_synopsis).performClick();
        Intent chapters = shadowOf(publish).getNextStartedActivity();
        assertEquals(ActivityChapterList.class.getName(), chapters.getComponent().getClassName());
        assertEquals(book.bookId, chapters.getIntExtra("book_id", -1));
        publish.findViewById(R.id.btn_fix_user_profile).performClick();
        assertEquals(ActivityMyProfile.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void republishingAStoryGoneFromTheServerIsReported() throws Exception
    {
        String[] me = newAuthor(app, "Lost " + System.nanoTime());
        Book book = writeBook(app, "Vanished " + System.nanoTime(), "One", "Gone.");
        String storyId = publish(app, book.bookId);
        // The story is removed on the server while the local book still holds its id.
        WebInterface.storyDelete(app, me[0], me[1], storyId);

        ActivityPublish publish = publishScreen(book.bookId);
        publish.findViewById(R.id.btnPublish).performClick();

        // Republishing a missing story shows the error toast and does not create the story again.
        waitFor(() -> toastShown(app.getString(R.string.error_republish) + " - " + app.getString(R.string.error_story_doesnt_exist)));
        assertNull(server.getStory(storyId));
    }

    @Test
    public void unpublishAfterConfirming() throws Exception
    {
        newAuthor(app, "Retractor " + System.nanoTime());
        Book book = writeBook(app, "Second Thoughts " + System.nanoTime(), "One", "Maybe not.");
        String storyId = publish(app, book.bookId);
        ActivityPublish publish = publishScreen(book.bookId);

        publish.findViewById(R.id.btnUnpublish).performClick();
        // Cancelling the confirmation leaves the story on the server.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertNotNull(server.getStory(storyId));

        publish.findViewById(R.id.btnUnpublish).performClick();
        // Confirming deletes the story, clears the local story id and returns both buttons to
        // their unpublished state.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> toastShown(app.getString(R.string.book_unpublished)));
        assertNull(server.getStory(storyId));
        assertFalse(BookDatabaseHelper.getInstance(app).getBook(book.bookId).hasStoryId());
        assertFalse(publish.findViewById(R.id.btnUnpublish).isEnabled());
        assertEquals(app.getString(R.string.action_publish_book), ((Button) publish.findViewById(R.id.btnPublish)).getText().toString());
    }

    @Test
    public void anUnpublishTheServerRefusesKeepsTheStoryId() throws Exception
    {
        String[] me = newAuthor(app, "Stubborn " + System.nanoTime());
        Book book = writeBook(app, "Already Gone " + System.nanoTime(), "One", "Nothing.");
        String storyId = publish(app, book.bookId);
        // The story is already gone, so the server refuses the unpublish with incorrect details.
        // The local story id then stays.
        WebInterface.storyDelete(app, me[0], me[1], storyId);
        ActivityPublish publish = publishScreen(book.bookId);

        publish.findViewById(R.id.btnUnpublish).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> toastShown(app.getString(R.string.error_unpublish) + " - " + app.getString(R.string.error_incorrect_details)));
        assertEquals(storyId, BookDatabaseHelper.getInstance(app).getBook(book.bookId).storyId);
    }

    @Test
    public void myStoriesListsThemAndDeletesOne() throws Exception
    {
        newAuthor(app, "Prolific " + System.nanoTime());
        Book first = writeBook(app, "First Light " + System.nanoTime(), "One", "Dawn.");
        Book second = writeBook(app, "Last Light " + System.nanoTime(), "One", "Dusk.");
        String firstId = publish(app, first.bookId);
        String secondId = publish(app, second.bookId);

        ActivityMyStories mine = myStories();
        waitFor(() -> texts(mine.getWindow().getDecorView()).contains(first.name));
        assertTrue(texts(mine.getWindow().getDecorView()).contains(second.name));

        // Deleting from My Stories needs a confirmation. It removes only that story and clears the
        // story id on its book.
        pickContextItem(storyCell(mine.getWindow().getDecorView(), first.name), app.getString(R.string.action_delete_story));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.getStory(firstId) == null);
        waitFor(() -> !texts(mine.getWindow().getDecorView()).contains(first.name));
        assertNotNull(server.getStory(secondId));
        assertFalse(BookDatabaseHelper.getInstance(app).getBook(first.bookId).hasStoryId());
    }

    @Test
    public void aStoryOfMineIsImportedAsABookOnlyWhenNoBookHasIt() throws Exception
    {
        newAuthor(app, "Mover " + System.nanoTime());
        Book book = writeBook(app, "Old Device " + System.nanoTime(), "Start", "It began here.", "End", "It ended there.");
        String storyId = publish(app, book.bookId);
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);

        ActivityMyStories mine = myStories();
        waitFor(() -> texts(mine.getWindow().getDecorView()).contains(book.name));
        // While a book holds the story, the import stops with a dialog whose message is the detail
        // text followed by the book's name.
        pickContextItem(storyCell(mine.getWindow().getDecorView(), book.name), app.getString(R.string.action_import_story));
        settle();
        assertEquals(app.getString(R.string.book_already_found_detail) + book.name, ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(book.bookId, db.getBookForStory(storyId).bookId);

        // With the book destroyed, importing builds a new book that has the story's name, tags and
        // chapters.
        db.destroyBook(book.bookId);
        pickContextItem(storyCell(mine.getWindow().getDecorView(), book.name), app.getString(R.string.action_import_story));
        waitFor(() -> toastShown(app.getString(R.string.book_imported)));
        Book imported = db.getBookForStory(storyId);
        assertEquals(book.name, imported.name);
        assertEquals("sea|night", imported.tags);
        ArrayList<Chapter> chapters = db.getChapters(imported.bookId);
        assertEquals("End", chapters.get(1).name);
        assertEquals("It ended there.", chapters.get(1).getScript());
    }

    /** The launcher → profile header → "review my books" → ActivityMyStories. */
    private ActivityMyStories myStories() throws Exception
    {
        ActivityBookList list = launch();
        list.findViewById(R.id.rl_user_profile).performClick();
        ActivityMyProfile profile = follow(list, ActivityMyProfile.class);
        profile.findViewById(R.id.btn_review_my_books).performClick();
        return follow(profile, ActivityMyStories.class);
    }

    private ActivityPublish publishScreen(int bookId)
    {
        // Opens the publish screen directly with book_id, without going through the book list.
        return Robolectric.buildActivity(ActivityPublish.class,
                new Intent(app, ActivityPublish.class).putExtra("book_id", bookId)).setup().visible().get();
    }

    /** Long-presses {@code view} and picks the context menu item titled {@code title}. */
    static void pickContextItem(View view, String title) throws Exception
    {
        view.performLongClick();
        // Idling the main looper lets the long press show its context menu as a dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // The ListView gets no child rows until populateItems runs, so items could not be read or
        // clicked before it.
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(items.getItemAtPosition(i).toString()))
            {
                // Items are matched by their displayed title. The click passes a fresh view from
                // the adapter with the position as both index and id.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        // Reached only when no item has the title, so a missing menu entry fails the test.
        throw new AssertionError("no menu item " + title);
    }

    private void writeCover(String name) throws Exception
    {
        File folder = BookWriterTools.getCoversFolder(app);
        // Creates the covers folder the first time it is needed.
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        // Writes a 200x300 image as a JPEG at quality 90 under the name the book stores as its
        // cover.
        Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * An account made by the app (BookWriterTools.getOrCreateUser) with its name set on the server,
     * and now the user signed in on this device. Returns {id, password, name}.
     */
    static String[] newAuthor(Context context, String name)
    {
        String[] account = account();
        // The account's generated name is replaced, and the new name is set on the server before
        // signing in.
        account[2] = name;
        WebInterface.userUpdateFull(context, account[0], account[1], name, "", "");
        signIn(context, account);
        return account;
    }

    /** Makes {id, password, name} the user of this device. */
    static void signIn(Context context, String[] account)
    {
        MyApplication.setUserId(context, account[0]);
        MyApplication.setPassword(context, account[1]);
        // The true flag marks the name as set, which the checklist treats as a complete profile.
        MyApplication.setUserNameWithFlag(context, account[2], true);
    }

    /** A book with the fields publishing asks for and the given (name, text) chapters, in the DB. */
    static Book writeBook(Context context, String name, String... chapters)
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
        Book book = db.insertBook(name);
        book.synopsis = "About " + name;
        book.category = "FN";
        book.language = "EN";
        book.tags = "sea|night";
        // The book is saved again so the fields set after the insert are stored.
        db.updateBook(book, true);
        // The chapters array must have an even length. Each pair becomes one chapter numbered i /
        // 2 + 1, so the pairs at i = 0 and i = 2 become chapters 1 and 2.
        for (int i = 0; i < chapters.length; i += 2)
            db.insertChapter(book.bookId, new Chapter(0, book.bookId, chapters[i], i / 2 + 1, 1, null, chapters[i + 1]));
        // Re-read from the database so the caller gets the stored book, including its chapters'
        // effects.
        return db.getBook(book.bookId);
    }

    /** Publishes the book as the app does (ActivityPublish, its Publish button); returns the story id. */
    static String publish(Context context, int bookId) throws Exception
    {
        ActivityPublish publish = Robolectric.buildActivity(ActivityPublish.class,
                new Intent(context, ActivityPublish.class).putExtra("book_id", bookId)).setup().visible().get();
        publish.findViewById(R.id.btnPublish).performClick();
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
        // Publishing is done once the story id has been written to the book, so that is what is
        // polled.
        waitFor(() -> db.getBook(bookId).hasStoryId());
        return db.getBook(bookId).storyId;
    }
}
