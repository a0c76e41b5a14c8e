/*
 * These Robolectric tests drive the chapter screens of a book the way a user would. openBook
 * stores a book with one chapter per text, opens it from the book list, and returns the chapter
 * list activity. The tests then use menu items, context items, clicks and drags on the chapter
 * list, and check both the database (through chapters and titles) and the texts on screen.
 * showChapters must run before chapterList is used, because it selects the tab that holds the
 * list. Each step that posts work is followed by idling the main looper, so views and data are
 * settled before the assertions.
 */
package com.torleren.bookwriter.jobs;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.ActivityChapterHistoryDetail;
import com.torleren.bookwriter.paid.ActivityChapterHistoryList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.views.TouchListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChaptersTest extends AppTestCase
{
    @Test
    public void addAChapterFromTheChaptersTab() throws Exception
    {
        ActivityChapterList book = openBook("Empty Book");
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(book);
        showChapters(book);

        // action_new on the chapters tab adds chapter number 1 to the empty book and also starts
        // ActivityChapterDetail for it, which the last two assertions check.
        shadowOf(book).clickMenuItem(R.id.action_new);
        shadowOf(Looper.getMainLooper()).idle();

        List<Chapter> chapters = db.getChapters(bookId(book));
        assertEquals(1, chapters.size());
        assertEquals(1, chapters.get(0).number);
        assertTrue(texts(chapterList(book)).contains("Chapter 1"));
        Intent opened = BooksTest.started(book);
        assertEquals(ActivityChapterDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals(chapters.get(0).chapterId, opened.getIntExtra("chapter_id", -1));
    }

    @Test
    public void openAChapter() throws Exception
    {
        ActivityChapterList book = openBook("Two Chapter Book", "one", "two two");
        showChapters(book);

        TouchListView list = chapterList(book);
        // Clicking row 1 opens the second chapter, "two two", whose title is "two". Its chapter_id
        // and the book's book_id must both reach the detail screen.
        list.performItemClick(list.getChildAt(1), 1, 1);

        ActivityChapterDetail detail = follow(book, ActivityChapterDetail.class);
        assertEquals(chapters(book).get(1).chapterId, detail.getIntent().getIntExtra("chapter_id", -1));
        assertEquals(bookId(book), detail.getIntent().getIntExtra("book_id", -1));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("two two"));
    }

    @Test
    public void insertDeleteAndUndeleteChapters() throws Exception
    {
        ActivityChapterList book = openBook("Edited Book", "one", "two two", "three three three");
        showChapters(book);
        TouchListView list = chapterList(book);

        // Each row shows a title and then its script, so after "two two" is deleted the list reads
        // one, one, three, three three three.
        contextItem(list.getChildAt(1), R.id.action_delete_chapter);
        assertEquals(Arrays.asList("one", "three"), titles(book));
        assertEquals(Arrays.asList("one", "one", "three", "three three three"), texts(list));

        // Inserting at row 0 puts a new "Chapter 1" ahead of "one" and opens it at once, so the
        // started intent must carry the new first chapter's id.
        contextItem(list.getChildAt(0), R.id.action_insert_chapter);
        assertEquals(Arrays.asList("Chapter 1", "one", "three"), titles(book));
        assertEquals(chapters(book).get(0).chapterId, BooksTest.started(book).getIntExtra("chapter_id", -1));

        shadowOf(book).clickMenuItem(R.id.action_undelete_chapters);
        // Picking the first deleted chapter restores "two" between "one" and "three", after the
        // inserted "Chapter 1".
        pickDialogItem(0);
        assertEquals(Arrays.asList("Chapter 1", "one", "two", "three"), titles(book));
        assertTrue(texts(list).contains("two two"));
    }

    @Test
    public void reorderChaptersByDraggingTheirHandles() throws Exception
    {
        ActivityChapterList book = openBook("Reordered Book", "one", "two", "three");
        showChapters(book);
        TouchListView list = chapterList(book);
        // Drag handles stay hidden until reorder mode is switched on.
        assertFalse(list.getChildAt(0).findViewById(R.id.icon).isShown());

        shadowOf(book).clickMenuItem(R.id.action_reorder_chapters);
        shadowOf(Looper.getMainLooper()).idle();
        View handle = list.getChildAt(0).findViewById(R.id.icon);
        assertTrue(handle.isShown());

        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The touch point is the centre of row 0's handle, in the list's own coordinates: the
        // handle's window position minus the list's window position, plus half its size.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The drop target is the vertical centre of row 2. Dragging "one" there gives the order
        // two, three, one.
        float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP share one downTime and are 10 ms apart, so the list sees them as a
        // single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("two", "three", "one"), titles(book));
        assertEquals("two", texts(list).get(0));
    }

    @Test
    public void jumpToAChapter() throws Exception
    {
        // 25 chapters are made so that jumping to one needs the list to scroll. Each chapter is
        // titled by its first word: Part1 to Part25.
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++)
            texts[i] = "Part" + (i + 1) + " of the story";
        ActivityChapterList book = openBook("Long Book", texts);
        showChapters(book);

        shadowOf(book).clickMenuItem(R.id.action_jump_to_chapter);
        // Dialog item 9 is the tenth chapter, so position 9 must become the first visible row, and
        // its title "Part10" comes first in the list's texts.
        pickDialogItem(9);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, chapterList(book).getFirstVisiblePosition());
        assertEquals("Part10", texts(chapterList(book)).get(0));
    }

    @Test
    public void countTheWordsAndShareTheBook() throws Exception
    {
        ActivityChapterList book = openBook("Shared Book", "one", "two two", "three three three");

        shadowOf(book).clickMenuItem(R.id.action_word_count);
        // The three chapters hold 1 + 2 + 3 = 6 words.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("6 words"));

        shadowOf(book).clickMenuItem(R.id.action_share);
        Intent chooser = BooksTest.started(book);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must match the book's full text as produced by Book.getText. The
        // ACTION_SEND intent is wrapped inside the chooser intent.
        assertEquals(BookDatabaseHelper.getInstance(book).getBook(bookId(book)).getText(book), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("three three three"));
    }

    @Test
    public void seeTheSavedVersionsOfAChapter() throws Exception
    {
        ActivityChapterList book = openBook("Versioned Book", "first draft");
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(book);
        Chapter chapter = chapters(book).get(0);
        chapter.setScript("second draft");
        // Saving changed script is expected to keep the old script as a second version, so the
        // history list shows 2 entries.
        db.saveChapter(chapter);
        showChapters(book);
        chapterList(book).performItemClick(chapterList(book).getChildAt(0), 0, 0);
        ActivityChapterDetail detail = follow(book, ActivityChapterDetail.class);

        shadowOf(detail).clickMenuItem(R.id.action_view_history);
        ActivityChapterHistoryList history = follow(detail, ActivityChapterHistoryList.class);
        ListView versions = findFirst(history.getWindow().getDecorView(), ListView.class);
        assertEquals(2, versions.getAdapter().getCount());
        int row = 0;
        // The order of the history rows is not assumed. The loop looks for the row holding "first
        // draft"; it would throw past the end if no row held it.
        while (!((Chapter) versions.getAdapter().getItem(row)).getScript().equals("first draft"))
            row++;
        versions.performItemClick(versions.getAdapter().getView(row, null, versions), row, row);

        ActivityChapterHistoryDetail version = follow(history, ActivityChapterHistoryDetail.class);
        assertTrue(texts(version.getWindow().getDecorView()).contains("first draft"));
        // Viewing an old version must not bring it back: the stored chapter still reads "second
        // draft".
        assertEquals("second draft", db.getChapter(chapter.chapterId).getScript());

        // Up from a version must return to the history list of the same chapter, so the up intent
        // carries chapter_id.
        Intent up = BooksTest.upIntent(version, () -> shadowOf(version).clickMenuItem(android.R.id.home));
        assertEquals(ActivityChapterHistoryList.class.getName(), up.getComponent().getClassName());
        assertEquals(chapter.chapterId, up.getIntExtra("chapter_id", -1));
    }

    /** A book with one chapter per text (named by its first word), opened from the book list. */
    static ActivityChapterList openBook(String name, String... texts) throws Exception
    {
        // The chapters are written straight to the app-wide database before the list is launched,
        // so the list shows the book on its first load.
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Book book = db.insertBook(name);
        for (int i = 0; i < texts.length; i++)
            db.insertChapter(book.bookId, new Chapter(0, book.bookId, texts[i].split(" ")[0], i + 1, 1, null, texts[i]));
        ActivityBookList list = launch();
        bookView(list, name, R.id.book).performClick();
        return follow(list, ActivityChapterList.class);
    }

    private static void showChapters(ActivityChapterList book)
    {
        // Tab 1 holds the chapter list. Idling the looper lets the fragment build its views before
        // chapterList looks them up.
        book.getSupportActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TouchListView chapterList(ActivityChapterList book)
    {
        return findFirst(book.getChapterListFragment().getView(), TouchListView.class);
    }

    static int bookId(ActivityChapterList book)
    {
        // Returns -1 if the chapter list was opened without a book_id extra.
        return book.getIntent().getIntExtra("book_id", -1);
    }

    static List<Chapter> chapters(ActivityChapterList book)
    {
        // Reads the chapters from the database rather than from the list, so the assertions check
        // what was stored.
        return BookDatabaseHelper.getInstance(book).getChapters(bookId(book));
    }

    private static List<String> titles(ActivityChapterList book)
    {
        List<String> out = new ArrayList<String>();
        for (Chapter c : chapters(book))
            out.add(c.getTitle());
        return out;
    }
}
