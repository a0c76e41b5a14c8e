/*
 * Robolectric tests that run the book and chapter screens at tablet size. They check that books
 * show in side-by-side panes rather than a pager, that chapters can be added with the button and
 * with the New menu dialog, that switching away from an edited chapter asks whether to save it,
 * and that sharing sends only the open chapter. Chapter content is set up and read back through
 * ChaptersTest's helpers. Clicks that post work to the main looper are followed by an idle call
 * before the results are checked.
 */
package com.torleren.bookwriter.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.views.TouchListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1024dp by 768dp qualifiers select the wide layouts these tests expect: no pager, and the
 * lists shown side by side.
 */
@Config(qualifiers = "w1024dp-h768dp")
public class TabletBooksTest extends AppTestCase
{
    @Test
    public void browseAndOpenABookInPanes() throws Exception
    {
        // The book is inserted through the database before launch, so the list already holds it
        // when the activity starts.
        BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook("Pane Book");
        ActivityBookList list = launch();
        // A missing pager view shows that the single-pane layout was not used.
        assertNull(list.findViewById(R.id.pager));
        assertTrue(texts(list.findViewById(R.id.book_list)).contains("Pane Book"));
        assertTrue(list.findViewById(R.id.story_list).isShown());

        bookView(list, "Pane Book", R.id.book).performClick();
        // Clicking the book opens the chapter list as a new activity; three-pane mode and the
        // title confirm the tablet layout and the right book.
        ActivityChapterList book = follow(list, ActivityChapterList.class);
        assertTrue(book.isThreePane());
        assertEquals("Pane Book", book.getTitle().toString());
        assertTrue(texts(book.findViewById(R.id.book_details)).contains("Pane Book"));
    }

    @Test
    public void addChaptersWithTheButtonAndTheNewDialog() throws Exception
    {
        ActivityChapterList book = ChaptersTest.openBook("Tablet Book", "alpha text");

        book.findViewById(R.id.add_chapter).performClick();
        // Idling runs the work the click posted, so the new chapter exists before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Chapter> chapters = ChaptersTest.chapters(book);
        assertEquals(2, chapters.size());
        // The added chapter, the second of two since the book was opened with one text, is the one
        // shown in the detail pane.
        assertEquals(chapters.get(1).chapterId, book.getChapterDetailFragment().getChapterId());

        shadowOf(book).clickMenuItem(R.id.action_new);
        // Picking the first dialog item adds chapter number 3 and opens it in the detail pane.
        pickDialogItem(0);
        chapters = ChaptersTest.chapters(book);
        assertEquals(3, chapters.size());
        assertEquals(3, chapters.get(2).number);
        assertEquals(chapters.get(2).chapterId, book.getChapterDetailFragment().getChapterId());
    }

    @Test
    public void switchingChaptersAsksToSaveTheChangedOne() throws Exception
    {
        ActivityChapterList book = ChaptersTest.openBook("Prompt Book", "alpha text", "beta text");
        TouchListView list = ChaptersTest.chapterList(book);
        // Opening the first chapter gives a current chapter whose edit can trigger the prompt.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alpha text", book.getChapterDetailFragment().getText());

        type(book, " changed");
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Do you want to save the current Chapter?"));
        // The negative button discards the edit: the second chapter opens, and the stored first
        // chapter keeps its old text.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("beta text", book.getChapterDetailFragment().getText());
        assertEquals("alpha text", ChaptersTest.chapters(book).get(0).getScript());

        type(book, " changed");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The positive button saves the edit to the second chapter before the first opens; idling
        // lets the save and the switch finish.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("beta text changed", ChaptersTest.chapters(book).get(1).getScript());
        assertEquals("alpha text", book.getChapterDetailFragment().getText());
    }

    @Test
    public void shareTheOpenChapter() throws Exception
    {
        ActivityChapterList book = ChaptersTest.openBook("Share Pane Book", "alpha text", "beta text");
        TouchListView list = ChaptersTest.chapterList(book);
        // The second chapter is opened so that the shared text must be its text, not the first
        // chapter's.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(book).clickMenuItem(R.id.action_share);
        // The started intent carries the ACTION_SEND intent under EXTRA_INTENT, as a chooser does.
        Intent send = BooksTest.started(book).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ChaptersTest.chapters(book).get(1).getFullText(book), send.getStringExtra(Intent.EXTRA_TEXT));
        // The absence of "alpha" shows that the other chapter is not included in the share.
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("alpha"));
    }

    /**
     * Appends text to the first EditText in the detail fragment and asserts that the fragment
     * counts this as a change, since the save prompt depends on it.
     */
    private static void type(ActivityChapterList book, String text)
    {
        ChapterDetailFragment detail = book.getChapterDetailFragment();
        findFirst(detail.getView(), EditText.class).append(text);
        assertTrue(detail.hasChanged());
    }
}
