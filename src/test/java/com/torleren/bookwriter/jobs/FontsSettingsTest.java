/*
 * Robolectric tests that drive the app through clicks and menu items, then check files on external
 * storage, the book database, view state, toasts and the user record on the test server. Each test
 * builds its own data, launches the book list and follows the activities it starts. The private
 * helpers below handle the recurring steps: giving a book a chapter, opening screens and picking
 * preferences. Storage is mounted before every test. The theme and hide-adult-content preferences
 * are reset after every test because the app keeps their values for the whole process.
 */
package com.torleren.bookwriter.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.activities.Settings;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityFonts;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download fonts, a book's font, the settings, the hide-adult-content setting on the server. */
public class FontsSettingsTest extends AppTestCase
{
    /**
     * Assigned before each test and used for the database, preferences and string lookups.
     */
    private Context app;

    @Before
    public void mountedStorage()
    {
        app = RuntimeEnvironment.getApplication();
        mountStorage();
        keepBooksPrivate();
    }

    /** The theme and the hide-adult-content flag are cached for the process; later tests get the defaults back. */
    @After
    public void defaultThemeAndFilter()
    {
        // commit writes synchronously, so the reload calls right after it read the default theme
        // "0" and hideNSFW true rather than whatever a test left behind.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "0").putBoolean("hideNSFW", true).commit();
        MyApplication.reloadTheme(app);
        MyApplication.reloadHideNsfw(app);
    }

    @Test
    public void downloadFontsFromTheBookDetails() throws Exception
    {
        // The file placed in the server's data directory is what the download button fetches; the
        // test later compares it byte for byte with the copy under BookWriterPaid/Fonts.
        File served = new File(server.getDataDir(), "fonts/CxHand.ttf");
        Files.write(served.toPath(), "hand font".getBytes("UTF-8"));
        givenBook("Font Shop");
        ActivityChapterList chapters = openBook(launch(), "Font Shop");

        chapters.findViewById(R.id.btnManageFonts).performClick();
        ActivityFonts fonts = follow(chapters, ActivityFonts.class);
        fonts.findViewById(R.id.btn_download_fonts).performClick();

        // The comparison runs only after the success toast appears, so the download has finished.
        waitFor(() -> ShadowToast.showedToast(fonts.getString(R.string.fonts_downloaded)));
        File stored = new File(Environment.getExternalStorageDirectory(), "BookWriterPaid/Fonts/CxHand.ttf");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aFontThatFailsToDownloadIsReported() throws Exception
    {
        File broken = new File(server.getDataDir(), "fonts/CxBroken.ttf");
        // A directory in place of the font file makes its download fail; the finally block removes
        // it so later tests see the server folder as before.
        broken.mkdir();
        try
        {
            givenBook("Font Fail");
            ActivityChapterList chapters = openBook(launch(), "Font Fail");
            chapters.findViewById(R.id.btnManageFonts).performClick();
            ActivityFonts fonts = follow(chapters, ActivityFonts.class);

            fonts.findViewById(R.id.btn_download_fonts).performClick();

            String message = fonts.getString(R.string.error_downloading_fonts) + " - " + fonts.getString(R.string.error_general);
            waitFor(() -> ShadowToast.showedToast(message));
            // A failed download must leave no partial font file behind.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "BookWriterPaid/Fonts/CxBroken.ttf").exists());
        }
        finally
        {
            broken.delete();
        }
    }

    @Test
    public void chooseABookFontAndTheEditorShowsIt() throws Exception
    {
        File folder = new File(Environment.getExternalStorageDirectory(), "BookWriterPaid/Fonts");
        folder.mkdirs();
        // Font files in BookWriterPaid/Fonts become entries of the book's font spinner.
        Files.write(new File(folder, "CxSerif.ttf").toPath(), "serif font".getBytes("UTF-8"));
        Book book = givenBook("Serif Story");
        ActivityChapterList chapters = openBook(launch(), "Serif Story");

        Spinner fonts = (Spinner) chapters.findViewById(R.id.spFont);
        // Position 1 holds the font from the folder, shown without its .ttf extension; position 0
        // is another entry the test never picks.
        assertEquals("CxSerif", fonts.getAdapter().getItem(1).toString());
        fonts.setSelection(1);
        settle();
        // Selecting it stores the full file name, CxSerif.ttf, as the book's font, and the first
        // chapter's editor is then created with that typeface.
        assertEquals("CxSerif.ttf", BookDatabaseHelper.getInstance(app).getBook(book.bookId).font);

        EditText editor = (EditText) openFirstChapter(chapters).findViewById(R.id.chapter_detail);
        assertEquals("CxSerif.ttf", shadowOf(editor.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void aThemeChangeRestartsTheBookListWithTheNewTheme() throws Exception
    {
        ActivityBookList list = launch();

        Settings settings = openSettings(list);
        // Entry 1 of the theme list must give the dark theme asserted below.
        choose(settings, "theme", 1);
        settings.onBackPressed();
        // The book list only reacts once the settings result is handed back, so the restart check
        // depends on this step.
        returnResult(list, settings);
        // A changed theme finishes the list and starts a new one with the new theme.
        assertTrue(list.isFinishing());
        ActivityBookList restarted = follow(list, ActivityBookList.class);
        assertEquals(R.style.Theme_Bookwriter_Dark, restarted.getThemeResId());

        settings = openSettings(restarted);
        choose(settings, "theme", 1);
        settings.onBackPressed();
        returnResult(restarted, settings);
        // Picking entry 1 again changes nothing, so this time the list must stay open.
        assertFalse("same theme, no restart", restarted.isFinishing());
    }

    @Test
    public void theEditorFontSizeSettingReachesTheEditor() throws Exception
    {
        givenBook("Large Print");
        ActivityBookList list = launch();
        Settings settings = openSettings(list);
        // Entry 4 of the editor font size list must come out as a text size of 20 in the editor
        // opened later.
        choose(settings, "editfontsize", 4);
        settings.onBackPressed();

        EditText editor = (EditText) openFirstChapter(openBook(list, "Large Print")).findViewById(R.id.chapter_detail);
        assertEquals(20f, editor.getTextSize(), 0.01f);
    }

    @Test
    public void hideAdultContentIsSentToTheServer() throws Exception
    {
        // nanoTime keeps the user id unique, so a user left on the server by an earlier run cannot
        // clash with it.
        String userId = "cx-nsfw-" + System.nanoTime();
        WebInterface.userInsert(app, userId, "Nora", "cx-pass");
        // The stored credentials match the user just created, and hideNSFW starts true so the
        // first click turns it off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserID", userId).putString("Password", "cx-pass").putBoolean("hideNSFW", true).commit();
        String notConnected = app.getString(R.string.network_not_connected);
        Settings settings = openSettings(launch());

        clickPreference(settings, "hideNSFW");
        // The first click sent the new value, false, to the server without a connection error.
        assertEquals("false", server.getUser(userId).attributes.get("HIDE_NSFW"));
        assertFalse(ShadowToast.showedToast(notConnected));

        // With a wrong password the second click's change back to true is refused: the server
        // keeps "false" and the app shows the not-connected toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Password", "wrong").commit();
        clickPreference(settings, "hideNSFW");
        assertEquals("false", server.getUser(userId).attributes.get("HIDE_NSFW"));
        assertTrue(ShadowToast.showedToast(notConnected));
    }

    private Book givenBook(String name)
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        Book book = db.insertBook(name);
        // Every book gets one chapter because openFirstChapter clicks the first row of the chapter
        // list.
        db.insertChapterAt(book.bookId, -1);
        return book;
    }

    private static ActivityChapterDetail openFirstChapter(ActivityChapterList chapters) throws Exception
    {
        ListView list = (ListView) chapters.findViewById(android.R.id.list);
        // populateItems builds the rows so there is an adapter view to click.
        shadowOf(list).populateItems();
        // Header rows come first, so the first chapter's position equals the header count, for
        // example 1 with a single header.
        int position = list.getHeaderViewsCount();
        // The position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ActivityChapterDetail detail = follow(chapters, ActivityChapterDetail.class);
        settle();
        return detail;
    }

    private static Settings openSettings(ActivityBookList list)
    {
        shadowOf(list).clickMenuItem(R.id.action_settings);
        return follow(list, Settings.class);
    }

    private static void clickPreference(Settings settings, String key) throws Exception
    {
        // Preferences are found by key through the settings list adapter, so a missing key fails
        // with the AssertionError below instead of clicking the wrong row.
        ListView list = settings.getListView();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Picks an entry of a list preference. The preference dismisses its dialog through a post on the
     * dialog's window, which Robolectric leaves queued, so the dialog is dismissed here.
     */
    private static void choose(Settings settings, String key, int entry) throws Exception
    {
        clickPreference(settings, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) dialog).getListView();
        // The dialog's rows must be built before one can be clicked; entry is zero based.
        shadowOf(entries).populateItems();
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
        dialog.dismiss();
        settle();
    }

    /** Hands the settings screen's result back to the book list, as Android does when it closes. */
    private static void returnResult(ActivityBookList list, Settings settings)
    {
        // The request is taken from the list's started-for-result queue so the result answers the
        // same request; only the settings result code is passed, with no data.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(settings).getResultCode(), null);
    }
}
