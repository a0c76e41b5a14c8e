/*
 * Robolectric tests of a book's notes and synopsis on the chapter-list screen. The local openBook
 * returns an ActivityController rather than the activity, so a test can pause the screen itself
 * and check that notes are saved. Notes live on pager page 4 and are saved when the page changes
 * or the activity pauses. The synopsis is edited in a dialog fragment tagged
 * "fragment_edit_synopsis" with a 500-letter limit, and is written to the book only on Save.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A book's notes and synopsis. */
public class NotesTest extends AppTestCase
{
    private Context app;
    private BookDatabaseHelper db;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        // Runs before each test, giving each one the application and the database helper it
        // checks.
        keepBooksPrivate();
    }

    @Test
    public void notesAreSavedOnPageChangeAndOnPause() throws Exception
    {
        int bookId = db.insertBook("Margin Notes").bookId;
        ActivityController<ActivityChapterList> controller = openBook("Margin Notes");
        ActivityChapterList book = controller.get();
        ViewPager pager = (ViewPager) book.findViewById(R.id.pager);
        // Page 4 of the pager holds the notes field.
        pager.setCurrentItem(4);
        settle();
        EditText notes = (EditText) book.findViewById(R.id.txtNotes);

        notes.setText("Check the dates.");
        // Moving to another page saves the notes.
        pager.setCurrentItem(3);
        settle();
        assertEquals("Check the dates.", db.getBook(bookId).notes);

        notes.append(" Rename the dog.");
        // Pausing saves the appended text too, and saving notes leaves the book's name unchanged.
        controller.pause();
        assertEquals("Check the dates. Rename the dog.", db.getBook(bookId).notes);
        assertEquals("Margin Notes", db.getBook(bookId).name);
    }

    @Test
    public void theSynopsisDialogSavesItsTextToTheBook() throws Exception
    {
        int bookId = db.insertBook("Short Summary").bookId;
        ActivityChapterList book = openBook("Short Summary").get();

        book.findViewById(R.id.btnEditSynopsis).performClick();
        settle();
        DialogFragment dialog = synopsisDialog(book);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.txtSynopsis)).setText("A girl and a boat.");
        // The counter shows the text's length over the limit: "A girl and a boat." has 18
        // characters, so it reads "18 / 500".
        assertEquals("18 / 500", ((TextView) view.findViewById(R.id.txtLetterCount)).getText().toString());
        view.findViewById(R.id.btnSave).performClick();
        settle();

        assertEquals("A girl and a boat.", db.getBook(bookId).synopsis);
        assertTrue(toastShown(app.getString(R.string.synopsis_saved)));
        assertEquals("A girl and a boat.", ((TextView) book.findViewById(R.id.txtSynopsis)).getText().toString());
        // Saving dismisses the dialog, so no fragment has its tag any more.
        assertNull(synopsisDialog(book));
    }

    @Test
    public void aCancelledSynopsisIsNotSavedAndTheDialogTakesAtMost500Letters() throws Exception
    {
        int bookId = db.insertBook("Kept Summary").bookId;
        Book b = db.getBook(bookId);
        b.synopsis = "Old words.";
        db.updateBook(b, false);
        ActivityChapterList book = openBook("Kept Summary").get();

        book.findViewById(R.id.btnEditSynopsis).performClick();
        settle();
        View view = synopsisDialog(book).getView();
        assertEquals("Old words.", ((EditText) view.findViewById(R.id.txtSynopsis)).getText().toString());
        ((EditText) view.findViewById(R.id.txtSynopsis)).setText(new String(new char[600]).replace('\0', 'w'));
        // The dialog keeps only 500 of the 600 letters.
        assertEquals("500 / 500", ((TextView) view.findViewById(R.id.txtLetterCount)).getText().toString());
        view.findViewById(R.id.btnCancel).performClick();
        settle();

        assertEquals("Old words.", db.getBook(bookId).synopsis);
        assertNull(synopsisDialog(book));
    }

    private static DialogFragment synopsisDialog(ActivityChapterList book)
    {
        // Returns null once the dialog is dismissed.
        return (DialogFragment) book.getSupportFragmentManager().findFragmentByTag("fragment_edit_synopsis");
    }

    private static ActivityController<ActivityChapterList> openBook(String bookName) throws Exception
    {
        ActivityBookList list = launch();
        settle();
        bookView(list, bookName, R.id.book).performClick();
        android.content.Intent next = shadowOf(list).getNextStartedActivity();
        // Skips any other started activities until the one that opens ActivityChapterList.
        while (!next.getComponent().getClassName().equals(ActivityChapterList.class.getName()))
            next = shadowOf(list).getNextStartedActivity();
        // Builds the chapter list from that intent, with setup() and visible(), so the test owns
        // its lifecycle through the controller.
        ActivityController<ActivityChapterList> controller = Robolectric.buildActivity(ActivityChapterList.class, next).setup().visible();
        settle();
        return controller;
    }
}
