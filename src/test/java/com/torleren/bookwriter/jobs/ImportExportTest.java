/*
 * Robolectric tests for moving books in and out of the app. They cover export to a .bwf JSON file
 * and to plain text in the downloads folder, import of exported files picked from a list, and
 * import of a text file split into chapters by hand. They also cover importing books and the
 * account from the free edition, which is simulated by registering its components with the package
 * manager, with or without its export screen. Every test starts with mounted storage and a
 * database handle, builds books directly in the database, and drives the screens through menu
 * items, dialogs and faked activity results. Results are checked through exported files, the
 * database, toasts and the book list's visible texts.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityImportBook;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export a book, import an exported book or a text file, import from the free edition. */
public class ImportExportTest extends AppTestCase
{
    private Context app;
    private BookDatabaseHelper db;

    @Before
    public void storageAndNoAutoCollaboration()
    {
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        mountStorage();
        keepBooksPrivate();
    }

    @Test
    public void exportABookAsBwfAndAsText() throws Exception
    {
        Book book = givenBook("Sea Tale", "The waves rose.");
        ActivityChapterList chapters = openBook(launch(), "Sea Tale");

        shadowOf(chapters).clickMenuItem(R.id.action_export);
        // The file name joins BookWriter, the book id and the name with spaces turned to
        // underscores: book 7 named Sea Tale becomes BookWriter-7-Sea_Tale.bwf.
        File bwf = new File(downloads(), "BookWriter-" + book.bookId + "-Sea_Tale.bwf");
        // The .bwf file is JSON holding the book's Name and an mChapters array whose entries carry
        // each chapter's Script.
        JSONObject json = new JSONObject(read(bwf));
        assertEquals("Sea Tale", json.getString("Name"));
        assertEquals("The waves rose.", json.getJSONArray("mChapters").getJSONObject(0).getString("Script"));
        assertTrue(latestToast().startsWith(chapters.getString(R.string.file_exported)));
        assertTrue(latestToast().contains(bwf.getPath()));
        // The exported path is also copied to the clipboard; the text export below replaces it
        // with the .txt path.
        assertEquals(bwf.getPath(), clipboard());

        shadowOf(chapters).clickMenuItem(R.id.action_export_as_text);
        File txt = new File(downloads(), "BookWriter-" + book.bookId + "-Sea_Tale.txt");
        assertTrue(read(txt).contains("The waves rose."));
        assertEquals(txt.getPath(), clipboard());
    }

    @Test
    public void exportWithoutWritableStorageSaysItCannotWrite() throws Exception
    {
        Book book = givenBook("Dry Tale", "Dust.");
        ActivityChapterList chapters = openBook(launch(), "Dry Tale");
        // Storage is unmounted only after the book is open, so only the export finds it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        shadowOf(chapters).clickMenuItem(R.id.action_export);

        assertTrue(ShadowToast.showedToast(chapters.getString(R.string.error_export_file_cant_write)));
        // No file is left behind when storage cannot be written.
        assertFalse(new File(downloads(), "BookWriter-" + book.bookId + "-Dry_Tale.bwf").exists());
    }

    @Test
    public void importTheExportedBookChosenFromTheList() throws Exception
    {
        for (String name : new String[] { "Alpha Tale", "Beta Tale" })
        {
            Book b = givenBook(name, name + " begins.");
            // Each book is exported and then destroyed, so the database starts empty and only the
            // files can bring a book back.
            BookWriterTools.exportBook(app, db.getBook(b.bookId));
            db.destroyBook(b.bookId);
        }
        ActivityBookList list = launch();

        shadowOf(list).clickMenuItem(R.id.action_import);
        // Item 1 of the import dialog leads to the list of exported books; item 0, used in the
        // text-file tests, chooses a text file.
        pickDialogItem(1);
        // The book is picked by its label, so the test does not rely on the order of files in the
        // list.
        pickDialogItem(dialogItemIndex("Beta Tale"));

        ArrayList<Book> books = db.getBooks(BookFilter.NotDeleted);
        // Only the chosen file is imported.
        assertEquals(1, books.size());
        assertEquals("Beta Tale", books.get(0).name);
        assertEquals("Beta Tale begins.", db.getChapters(books.get(0).bookId).get(0).getScript());
        assertTrue(ShadowToast.showedToast(list.getString(R.string.book_imported)));
        assertTrue(texts(list.getWindow().getDecorView()).contains("Beta Tale"));
    }

    @Test
    public void importedPlotlinesKeepTheirOwnItems() throws Exception
    {
        Book book = givenBook("Plot Tale", "Plot Tale begins.");
        String[] titles = { "One", "Two", "Three" };
        // Three plotlines, each with one item titled after it, such as "Two item" under "Two".
        for (int i = 0; i < titles.length; i++)
            db.insertPlotlineItem(book.bookId, (int) db.insertPlotline(book.bookId, titles[i], i), titles[i] + " item", 0);
        BookWriterTools.exportBook(app, db.getBook(book.bookId));
        // With Three gone, One's new id is the id Three had in the file.
        db.deletePlotline(db.getPlotlines(book.bookId).get(2));
        ActivityBookList list = launch();

        shadowOf(list).clickMenuItem(R.id.action_import);
        pickDialogItem(1);
        pickDialogItem(dialogItemIndex("Plot Tale"));

        // The original book still exists, so the imported copy is the book with the highest id.
        int imported = db.getBooks(BookFilter.NotDeleted).stream().mapToInt(b -> b.bookId).max().getAsInt();
        // All three items must come back, and each must sit under the plotline with the matching
        // title, so an item tied to the wrong plotline id fails the title check.
        assertEquals(3, db.getPlotlineItems(imported).size());
        for (PlotlineItem item : db.getPlotlineItems(imported))
            for (Plotline plotline : db.getPlotlines(imported))
                if (plotline.plotlineId == item.plotlineId)
                    assertEquals(plotline.title + " item", item.title);
    }

    @Test
    public void importWithNoExportedBooksSaysNoneWereFound() throws Exception
    {
        ActivityBookList list = launch();

        shadowOf(list).clickMenuItem(R.id.action_import);
        pickDialogItem(1);

        // With no exported files the import shows an explanatory dialog instead of a list, and
        // nothing is added.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(list.getString(R.string.no_books_found_import_detail)));
        assertTrue(db.getBooks(BookFilter.NotDeleted).isEmpty());
    }

    @Test
    public void importATextFileMarkingChapterNames() throws Exception
    {
        File file = textFile("Chapter One\nIt was dark.\n\nIt rained.\nChapter Two\nMorning came.\n");
        ActivityBookList list = launch();

        ActivityImportBook screen = chooseTextFile(list, file);
        ListView rows = (ListView) screen.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        // Rows 0 and 3 must be the "Chapter One" and "Chapter Two" lines. The rows after a marked
        // row, up to the next one, become that chapter's script with the blank line kept, as the
        // assertions below show.
        markAsChapterName(rows, 0);
        markAsChapterName(rows, 3);
        shadowOf(screen).clickMenuItem(R.id.action_import);
        // The book name is asked for after the import menu item.
        answerDialog("Rainy Story");

        Book book = db.getBooks(BookFilter.NotDeleted).get(0);
        assertEquals("Rainy Story", book.name);
        ArrayList<Chapter> chapters = db.getChapters(book.bookId);
        assertEquals(2, chapters.size());
        assertEquals("Chapter One", chapters.get(0).name);
        assertEquals("It was dark.\n\nIt rained.", chapters.get(0).getScript());
        assertEquals("Chapter Two", chapters.get(1).name);
        assertEquals("Morning came.", chapters.get(1).getScript());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.book_imported)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void textImportRefusesAMissingFileAndAShortName() throws Exception
    {
        ActivityBookList list = launch();
        shadowOf(list).clickMenuItem(R.id.action_import);
        pickDialogItem(0);
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        // The chooser answers with a file in the cache folder that does not exist.
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.txt"))));
        settle();
        assertTrue(ShadowToast.showedToast(list.getString(R.string.file_not_found)));
        // A missing file ends with a toast and never opens the import screen.
        assertFalse(importScreenStarted(list));

        ActivityImportBook screen = chooseTextFile(list, textFile("Just one line.\n"));
        shadowOf(screen).clickMenuItem(R.id.action_import);
        // "Tiny" is refused as too short while "Rainy Story" in the test above is accepted; the
        // screen stays open and nothing is stored.
        answerDialog("Tiny");
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.name_too_short)));
        assertTrue(db.getBooks(BookFilter.NotDeleted).isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void importBooksAndAccountFromTheFreeEditionAtStart() throws Exception
    {
        installFreeEdition(true);
        ActivityBookList list = launch();
        // The prompt is checked only once the app holds a password.
        waitFor(() -> MyApplication.getPassword(app) != null);

        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(list.getString(R.string.import_books_detail)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult export = startedForResult(list, 4743);
        // The confirmed prompt starts the other package's export screen for a result.
        assertEquals(new ComponentName("com.torleren.bookwriter", "com.torleren.bookwriter.ActivityExportBooks"), export.intent.getComponent());

        // The fake result holds one book with one chapter in the JSON layout that export uses.
        JSONObject book = new JSONObject().put("BookID", 1).put("Name", "Free Tale").put("mChapters", new JSONArray()
                .put(new JSONObject().put("ChapterID", 1).put("ChapterNumber", 0).put("Version", 1).put("Script", "Once upon a time.")));
        // The result carries the books as a JSON array string plus the account's user id, password
        // and user name, which then replace the app's own account.
        shadowOf(list).receiveResult(export.intent, 1, new Intent()
                .putExtra("EXTRA_EXPORT_BOOKS", new JSONArray().put(book).toString())
                .putExtra("EXTRA_EXPORT_USERID", "cx-free-user")
                .putExtra("EXTRA_EXPORT_PASSWORD", "free-pass")
                .putExtra("EXTRA_EXPORT_USERNAME", "Freddie"));
        settle();

        ArrayList<Book> books = db.getBooks(BookFilter.NotDeleted);
        assertEquals(1, books.size());
        assertEquals("Free Tale", books.get(0).name);
        assertEquals("Once upon a time.", db.getChapters(books.get(0).bookId).get(0).getScript());
        assertEquals("cx-free-user", MyApplication.getUserId(app));
        assertEquals("free-pass", MyApplication.getPassword(app));
        assertEquals("Freddie", MyApplication.getUserName(app));
        assertTrue(ShadowToast.showedToast(list.getString(R.string.books_imported)));
        assertTrue(texts(list.getWindow().getDecorView()).contains("Free Tale"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        settle();
        // A second launch adds no dialog, so the prompt is not repeated after an import.
        assertEquals("no prompt once imported", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void freeEditionPromptDeclinedAndAnOutdatedFreeEdition() throws Exception
    {
        installFreeEdition(false);
        launch();
        settle();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityBookList list = launch();
        settle();
        // A relaunch after declining the startup prompt shows no further dialog.
        assertEquals("no prompt once declined", dialogs, ShadowDialog.getShownDialogs().size());

        // The menu entry still offers the import, but without the export screen it only reports
        // the free edition as outdated and starts nothing.
        shadowOf(list).clickMenuItem(R.id.action_import_from_free);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(list.getString(R.string.free_version_not_uptodate)));
        assertNull(startedForResult(list, 4743));
    }

    /** The free edition is another program: its activities are registered so the app sees it installed. */
    private void installFreeEdition(boolean withExportScreen)
    {
        // Registering the book list alone makes the free edition look installed; adding the export
        // screen is what lets its import proceed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.torleren.bookwriter", "com.torleren.bookwriter.ActivityBookList"));
        if (withExportScreen)
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.torleren.bookwriter", "com.torleren.bookwriter.ActivityExportBooks"));
    }

    private Book givenBook(String name, String script)
    {
        Book book = db.insertBook(name);
        newChapter(book.bookId, script);
        return book;
    }

    /** Import → text file, then the file chooser answers with {@code file}. */
    private static ActivityImportBook chooseTextFile(ActivityBookList list, File file) throws Exception
    {
        shadowOf(list).clickMenuItem(R.id.action_import);
        pickDialogItem(0);
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ActivityImportBook screen = follow(list, ActivityImportBook.class);
        settle();
        return screen;
    }

    private static void markAsChapterName(ListView rows, int paragraph)
    {
        // Each row holds a button whose dialog has item 0 picked here to mark the row.
        findFirst(rows.getChildAt(paragraph), Button.class).performClick();
        pickDialogItem(0);
    }

    private static boolean importScreenStarted(Activity activity)
    {
        Intent next;
        // Reading the started-activity queue consumes each intent, so a later check will not see
        // the same ones.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ActivityImportBook.class.getName()))
                return true;
        return false;
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode)
    {
        ShadowActivity.IntentForResult next;
        // Requests with other codes are consumed and skipped; null means none matched.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (next.requestCode == requestCode)
                return next;
        return null;
    }

    private static int dialogItemIndex(String text)
    {
        ListView items = latestDialog().getListView();
        // Items are matched by their toString, and a missing label fails with an AssertionError.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (text.equals(items.getAdapter().getItem(i).toString()))
                return i;
        throw new AssertionError("no item " + text);
    }

    private File textFile(String text) throws Exception
    {
        // Every call writes the same cache file, overwriting the text of an earlier call.
        File file = new File(app.getCacheDir(), "story.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static File downloads()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private String clipboard()
    {
        // getPrimaryClip returns null when nothing has been copied, so this throws in that case.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
