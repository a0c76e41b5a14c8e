/*
 * Tests the book list and the book screen: ratings pulled for a book linked to a server story,
 * creating, renaming, archiving, restoring and permanently deleting books, sorting, editing
 * details and tags, and picking a cover. Tests seed BookDatabaseHelper directly, drive the UI with
 * Robolectric clicks and the dialog helpers, then check both the stored book and the texts on
 * screen. UpTarget is set as an activity's parent to catch where up navigation goes. started()
 * reads the next launched intent and skips the intro screen the list may start first.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityPublish;
import com.torleren.bookwriter.paid.ActivityReviews;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BooksTest extends AppTestCase
{
    /** Stands as the parent of an activity and keeps the intent its up navigation goes to. */
    static class UpTarget extends Activity
    {
        /**
         * The intent last passed to the parent for up navigation; it stays null until up
         * navigation happens.
         */
        Intent upIntent;

        @Override
        public boolean navigateUpToFromChild(Activity child, Intent intent)
        {
            // The intent is recorded instead of starting anything, and true reports the navigation
            // as handled.
            upIntent = intent;
            return true;
        }
    }

    /** Where {@code activity} navigates up to when {@code press} runs. */
    static Intent upIntent(Activity activity, Runnable press)
    {
        UpTarget target = new UpTarget();
        // Activity.navigateUpTo hands the intent to mParent when one is set, so setting the field
        // sends the up intent to the target.
        ReflectionHelpers.setField(activity, "mParent", target);
        press.run();
        // Returns null if running press did not navigate up.
        return target.upIntent;
    }

    @Test
    public void myBooksShowTheirStoryRatings() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // The nanoTime suffixes keep user and story ids unique on the shared server.
        String me = "author" + System.nanoTime(), reader = "reader" + System.nanoTime(), storyId = "story" + System.nanoTime();
        WebInterface.userInsert(app, me, "Book Author", "pw");
        WebInterface.userInsert(app, reader, "Book Reader", "pw");
        WebInterface.storyInsert(app, me, "pw", storyId, "Rated Book", 0, "EN", "[]", 0, "", "", "", "", 10);
        // One rating of 4 from another user, so the local book should end up with one rating
        // averaging 4.0.
        WebInterface.storyRatingInsert(app, reader, "pw", storyId, 1, 4, "Nice");
        MyApplication.setUserId(app, me);
        MyApplication.setPassword(app, "pw");
        final BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        final Book book = db.insertBook("Rated Book");
        book.storyId = storyId;
        // Setting storyId links the local book to the server story whose ratings are fetched.
        db.updateBook(book, false);

        ActivityBookList list = launch();
        // Ratings arrive after launch in the background, so the test waits for the count to
        // update.
        waitFor(() -> db.getBook(book.bookId).numRatings == 1);

        assertEquals(4.0, db.getBook(book.bookId).averageRating, 0.001);
        assertTrue(db.getBook(book.bookId).hasNewRatings());
        View ratings = bookView(list, "Rated Book", R.id.btnRatings);
        // The ratings button shows the count after a leading space.
        assertEquals(" 1", ((Button) ratings).getText().toString());
        ratings.performClick();
        Intent reviews = started(list);
        assertEquals(ActivityReviews.class.getName(), reviews.getComponent().getClassName());
        assertEquals(book.bookId, reviews.getIntExtra("book_id", -1));
        bookView(list, "Rated Book", R.id.btnPublishOptions).performClick();
        Intent publish = started(list);
        assertEquals(ActivityPublish.class.getName(), publish.getComponent().getClassName());
        assertEquals(book.bookId, publish.getIntExtra("book_id", -1));
    }

    @Test
    public void createBookFromTheFloatingButton() throws Exception
    {
        ActivityBookList list = launch();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("My First Book");

        ArrayList<Book> books = BookDatabaseHelper.getInstance(list).getBooks(BookFilter.NotDeleted);
        assertEquals(1, books.size());
        assertEquals("My First Book", books.get(0).name);
        assertTrue(texts(list.getWindow().getDecorView()).contains("My First Book"));
    }

    @Test
    public void aBookNameOfFourLettersIsRefused() throws Exception
    {
        ActivityBookList list = launch();
        list.findViewById(R.id.floating_button).performClick();
        // "  Tale " is seven characters but four after trimming, so the name is trimmed before its
        // length is checked and then refused.
        answerDialog("  Tale ");

        assertTrue(toastShown(list.getString(R.string.name_too_short)));
        assertTrue(BookDatabaseHelper.getInstance(list).getBooks(BookFilter.NotDeleted).isEmpty());
    }

    @Test
    public void openABookInItsTabsAndGoBack() throws Exception
    {
        BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook("Open Book");
        ActivityBookList list = launch();
        bookView(list, "Open Book", R.id.book).performClick();
        ActivityChapterList book = follow(list, ActivityChapterList.class);

        assertEquals("Open Book", book.getTitle().toString());
        ActionBar bar = book.getSupportActionBar();
        // The book opens with five tabs, and the one at index 1 is Chapters.
        assertEquals(5, bar.getTabCount());
        assertEquals("CHAPTERS", bar.getTabAt(1).getText().toString());
        assertTrue(texts(book.findViewById(R.id.pager)).contains("Open Book"));

        // Back navigates up to the book list, not just closing the screen; UpTarget catches the
        // target.
        Intent up = upIntent(book, book::onBackPressed);
        assertEquals(ActivityBookList.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void renameABookFromItsCard() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int id = db.insertBook("Old Book Name").bookId;
        ActivityBookList list = launch();

        contextItem(bookView(list, "Old Book Name", R.id.book), R.id.action_rename_book);
        // " Odd " trims to three letters and is refused, leaving the stored name unchanged.
        answerDialog(" Odd ");
        assertTrue(toastShown(list.getString(R.string.name_too_short)));
        assertEquals("Old Book Name", db.getBook(id).name);

        contextItem(bookView(list, "Old Book Name", R.id.book), R.id.action_rename_book);
        answerDialog("New Book Name");
        assertEquals("New Book Name", db.getBook(id).name);
        assertTrue(texts(list.getWindow().getDecorView()).contains("New Book Name"));
    }

    @Test
    public void renameABookFromItsDetailsAndSeeItInTheList() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int id = db.insertBook("Draft Title").bookId;
        ActivityBookList list = launch();
        bookView(list, "Draft Title", R.id.book).performClick();
        ActivityChapterList book = follow(list, ActivityChapterList.class);

        book.findViewById(R.id.btnBookName).performClick();
        answerDialog("Final Title");
        assertEquals("Final Title", db.getBook(id).name);
        assertEquals("Final Title", book.getTitle().toString());

        assertEquals(ActivityBookList.class.getName(), upIntent(book, book::onBackPressed).getComponent().getClassName());
        // The list gets the book screen's result as it would when returning, and the main looper
        // is run so the refresh happens. The new name is expected even with RESULT_CANCELED.
        shadowOf(list).receiveResult(book.getIntent(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list.getWindow().getDecorView()).contains("Final Title"));
    }

    @Test
    public void archiveABookOnlyWhenConfirmed() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int id = db.insertBook("Archive Me").bookId;
        ActivityBookList list = launch();

        contextItem(bookView(list, "Archive Me", R.id.book), R.id.action_delete_book);
        // Cancelling keeps the book. Confirming only moves it to the Deleted filter, and the row
        // stays in the database.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.getBooks(BookFilter.NotDeleted).size());

        contextItem(bookView(list, "Archive Me", R.id.book), R.id.action_delete_book);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.getBooks(BookFilter.NotDeleted).isEmpty());
        assertEquals(id, db.getBooks(BookFilter.Deleted).get(0).bookId);
        assertFalse(texts(list.getWindow().getDecorView()).contains("Archive Me"));
    }

    @Test
    public void restoreOrDestroyArchivedBooks() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int drop = db.insertBook("Drop Book").bookId, keep = db.insertBook("Keep Book").bookId;
        // Both books are archived, so the restore and delete dialogs list two entries.
        db.deleteBook(drop);
        db.deleteBook(keep);
        ActivityBookList list = launch();

        shadowOf(list).clickMenuItem(R.id.action_unarchive);
        // The second entry is expected to be Keep Book, which comes back under NotDeleted.
        pickDialogItem(1);
        assertEquals(keep, db.getBooks(BookFilter.NotDeleted).get(0).bookId);
        assertTrue(texts(list.getWindow().getDecorView()).contains("Keep Book"));

        shadowOf(list).clickMenuItem(R.id.action_permanently_delete_book);
        // Only Drop Book is still archived, so it is entry 0. Permanent deletion removes its row,
        // leaving one book in All.
        pickDialogItem(0);
        assertNull(db.getBook(drop));
        assertEquals(1, db.getBooks(BookFilter.All).size());

        shadowOf(list).clickMenuItem(R.id.action_unarchive);
        // With nothing archived, the dialog shows the no-books message.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(list.getString(R.string.no_books_found)));
    }

    @Test
    public void sortBooksByLastEditAndKeepTheOrder() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int alpha = db.insertBook("Alpha Book").bookId, zulu = db.insertBook("Zulu Book").bookId;
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Chapter dates set each book's last edit: Alpha a year ago, Zulu now.
        db.insertChapter(alpha, new Chapter(0, alpha, "Old", 1, 1, lastYear, "old text"));
        db.insertChapter(zulu, new Chapter(0, zulu, "New", 1, 1, Calendar.getInstance(), "new text"));
        ActivityBookList list = launch();
        // The list starts in name order.
        assertTrue(order(list, "Alpha Book", "Zulu Book"));

        shadowOf(list).clickMenuItem(R.id.action_sort);
        // The sort item switches to last edit with the newest first and stores the choice, so the
        // name-order setting becomes false.
        assertTrue(order(list, "Zulu Book", "Alpha Book"));
        assertFalse(MyApplication.isOrderBooksByName(list));

        // A new launch keeps the last-edit order, read back from the stored setting.
        assertTrue(order(launch(), "Zulu Book", "Alpha Book"));
    }

    @Test
    public void setTheBookDetailsAndTags() throws Exception
    {
        int id = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook("Detail Book").bookId;
        ActivityBookList list = launch();
        bookView(list, "Detail Book", R.id.book).performClick();
        ActivityChapterList book = follow(list, ActivityChapterList.class);
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(book);

        ((Spinner) book.findViewById(R.id.spLanguage)).setSelection(3);
        ((Spinner) book.findViewById(R.id.spCategory)).setSelection(2);
        ((Spinner) book.findViewById(R.id.spAgeRating)).setSelection(4);
        // Spinner selections are saved through their listeners, so pending work runs before the
        // book is read back.
        settle();
        Book saved = db.getBook(id);
        assertEquals("FR", saved.language);
        // The category is compared with the code of whatever item is selected, not with a fixed
        // value.
        assertEquals(((BookCategory) ((Spinner) book.findViewById(R.id.spCategory)).getSelectedItem()).code, saved.category);
        assertEquals(18, saved.ageRating);

        View tags = book.findViewById(R.id.rlTags);
        // "sea" is refused as too short. "sea tales" is stored in upper case, and "Sea Tales"
        // matches it regardless of case, so it is refused as a duplicate.
        addTag(tags, "sea");
        assertTrue(toastShown(book.getString(R.string.tag_too_short)));
        addTag(tags, "sea tales");
        addTag(tags, "Sea Tales");
        assertTrue(toastShown(book.getString(R.string.duplicate_tag)));
        assertEquals(Arrays.asList("SEA TALES"), Arrays.asList(db.getBook(id).getTags()));
        // The tag row shows each tag followed by a "+" button at the end.
        assertEquals(Arrays.asList("SEA TALES", "+"), texts(tags));

        // Clicking the tag's button removes the tag from the book.
        findFirst(tags, Button.class).performClick();
        assertEquals(0, db.getBook(id).getTags().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickACoverForTheBook() throws Exception
    {
        // Native graphics mode gives bitmaps real pixels, so the cover can be saved and decoded
        // back with its size.
        int id = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook("Cover Book").bookId;
        ActivityBookList list = launch();
        bookView(list, "Cover Book", R.id.book).performClick();
        ActivityChapterList book = follow(list, ActivityChapterList.class);
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(book);

        book.findViewById(R.id.imgCoverImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A successful result with no data shows the image error and leaves the cover unset.
        shadowOf(book).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(toastShown(book.getString(R.string.error_getting_image)));
        assertNull(db.getBook(id).coverImage);

        book.findViewById(R.id.imgCoverImage).performClick();
        pick = shadowOf(book).getNextStartedActivityForResult();
        // The picked image comes as a 100 by 150 bitmap in the "data" extra.
        Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888));
        shadowOf(book).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The cover is stored as BookCover<id>.jpg in the covers folder.
        assertEquals("BookCover" + id + ".jpg", db.getBook(id).coverImage);
        assertTrue(new File(BookWriterTools.getCoversFolder(book), "BookCover" + id + ".jpg").exists());
        ImageButton cover = (ImageButton) book.findViewById(R.id.imgCoverImage);
        // The width changes from 100 to 200, which shows the button's image was decoded from the
        // saved file rather than taken from the picked bitmap.
        assertEquals("the saved cover, read back from its file", 200, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    private static void addTag(View tags, String tag)
    {
        // The texts are the tag labels followed by "+", so the last child is the add button. With
        // one tag the texts are ["SEA TALES", "+"] and the button is at index 1.
        List<String> shown = texts(tags);
        ((Button) ((ViewGroup) tags).getChildAt(shown.size() - 1)).performClick();
        answerDialog(tag);
    }

    private static boolean order(Activity list, String first, String second)
    {
        // The main looper is run first so any pending list refresh is drawn before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list.getWindow().getDecorView());
        // True only when both names are shown and the first comes before the second.
        return shown.contains(second) && shown.indexOf(first) < shown.indexOf(second);
    }

    /** The next activity started, passing over the intro. */
    static Intent started(Activity from)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intro screens are skipped by class name suffix; a null intent or an intent with no
        // component ends the loop and is returned as is.
        while (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith(".ActivityIntro"))
            next = shadowOf(from).getNextStartedActivity();
        return next;
    }
}
