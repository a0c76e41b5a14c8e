/*
 * Tests the jobs the app runs at start on a mounted external storage: copying old cover and
 * recording files, a daily export of every book into a dated folder, the Android backup agent's
 * helpers, and the account settings file. Each test seeds storage, the database or the
 * preferences, calls launch(), then checks files or preferences. Several tests launch a second
 * time to show that a job does not repeat. The helpers at the end create files, remove folder
 * trees and read fields that have no getters.
 */
package com.torleren.bookwriter.jobs;

import android.app.backup.BackupHelper;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.BWBackupAgent;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Old folders copied, local backup, Android backup, the account settings file. */
public class BackupTest extends AppTestCase
{
    /**
     * Application context for the database, preferences and backup manager used by every test.
     */
    private Context app;
    /**
     * External storage root, read after mounting; every relative path in the tests resolves
     * against it.
     */
    private File storage;

    @Before
    public void mountedStorage()
    {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted before its root is read, so the paths below point inside the mounted
        // directory.
        mountStorage();
        storage = Environment.getExternalStorageDirectory();
        keepBooksPrivate();
    }

    @Test
    public void oldCoversAndRecordingsAreCopiedOnceAtStart() throws Exception
    {
        // The old files sit under BookWriter; the test expects copies with the same relative path
        // and content under BookWriterPaid.
        File oldCover = file("BookWriter/BookCovers/cover_3.jpg", "cover");
        File oldRecording = file("BookWriter/Audio/CHAPTER_RECORDING_4.3gp", "sound");

        launch();

        File cover = new File(storage, "BookWriterPaid/BookCovers/cover_3.jpg");
        File recording = new File(storage, "BookWriterPaid/Audio/CHAPTER_RECORDING_4.3gp");
        assertEquals("cover", read(cover));
        assertEquals("sound", read(recording));
        // The originals are still there, so the job copies rather than moves.
        assertTrue(oldCover.exists() && oldRecording.exists());

        // Removing the copy and launching again shows the copy is not repeated, since a second
        // copy would bring the file back.
        cover.delete();
        launch();
        assertFalse("copied only once", cover.exists());
    }

    @Test
    public void everyBookIsBackedUpOnceADayAtStart() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        Book kept = db.insertBook("Kept Tale");
        Book other = db.insertBook("Other Tale!");
        Book archived = db.insertBook("Archived Tale");
        // The deleted book must not be exported, which is why the folder is expected to hold
        // exactly two files.
        db.deleteBook(archived.bookId);

        launch();

        // The folder is named with today's date in yyyy_MM_dd form. Inside it, each file name
        // joins the book id and the name, and both the space and the '!' in "Other Tale!" become
        // underscores, giving "Other_Tale_".
        File folder = new File(storage, "BookWriterPaid/Backup/" + new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH).format(new Date()));
        // The export finishes in the background; waiting until no backup is due makes sure every
        // file is written before the folder is listed.
        waitFor(() -> !MyApplication.isBackupDue(app));
        assertEquals(2, folder.list().length);
        assertEquals("Kept Tale", new JSONObject(read(new File(folder, "BookWriter-" + kept.bookId + "-Kept_Tale.bwf"))).getString("Name"));
        assertEquals("Other Tale!", new JSONObject(read(new File(folder, "BookWriter-" + other.bookId + "-Other_Tale_.bwf"))).getString("Name"));

        deleteTree(folder);
        launch();
        // Background work is allowed to finish, so a missing folder means no second backup ran,
        // not one that is still pending.
        settle();
        assertFalse("backed up once a day", folder.exists());
    }

    @Test
    public void aBackupFolderThatCannotBeMadeIsReported() throws Exception
    {
        BookDatabaseHelper.getInstance(app).insertBook("Stuck Tale");
        // A plain file at the Backup path stops the folder from being created.
        file("BookWriterPaid/Backup", "not a folder");

        ActivityBookList list = launch();

        // The expected toast joins the backup error and the general error with " - ".
        String message = list.getString(R.string.backup_error) + " - " + list.getString(R.string.error_general);
        waitFor(() -> ShadowToast.showedToast(message));
        // A failed backup leaves the backup due, so it runs again at the next start.
        assertTrue(MyApplication.isBackupDue(app));
    }

    @Test
    public void androidBackupCoversTheDatabaseAndPreferencesAndIsRequestedOnWrites() throws Exception
    {
        ActivityBookList list = launch();
        assertEquals(BWBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        BWBackupAgent agent = Robolectric.buildBackupAgent(BWBackupAgent.class).create().get();
        // The dispatcher maps helper keys to helpers; exactly "database" and "preferences" must be
        // registered.
        Map<String, BackupHelper> helpers = field(BackupHelperDispatcher.class, "mHelpers", agent.getDispatcher());
        assertEquals(new HashSet<String>(Arrays.asList("database", "preferences")), helpers.keySet());
        File filesDir = field(FileBackupHelper.class, "mFilesDir", helpers.get("database"));
        String[] files = field(FileBackupHelper.class, "mFiles", helpers.get("database"));
        // Both sides are made canonical so that paths differing only in form, such as . or ..
        // segments, compare equal.
        File database = new File(filesDir, files[0]).getCanonicalFile();
        assertTrue(database.exists());
        assertEquals(app.getDatabasePath(database.getName()).getCanonicalFile(), database);
        String[] prefs = field(SharedPreferencesBackupHelper.class, "mPrefGroups", helpers.get("preferences"));
        // Only the default shared preferences group is backed up.
        assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(app) }, prefs);

        // The count is taken before adding a book through the floating button, so a higher count
        // afterwards shows that a database write asks for a backup.
        int changes = shadowOf(new BackupManager(app)).getDataChangedCount();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("Saved Somewhere");
        assertTrue(shadowOf(new BackupManager(app)).getDataChangedCount() > changes);
    }

    @Test
    public void theAccountIsKeptInAnEncryptedSettingsFileAndRestoredFromIt() throws Exception
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes at once, so the values are stored before launch reads them.
        prefs.edit().putString("UserID", "cx-settings-user").putString("Password", "cx-secret").commit();

        launch();

        File settings = new File(storage, "BookWriterPaid/Settings/Settings.dat");
        String content = read(settings);
        // Neither value may appear in the file as plain text.
        assertFalse(content.contains("cx-settings-user") || content.contains("cx-secret"));

        // With the preferences cleared, the next launch can get the account back only from the
        // settings file.
        prefs.edit().clear().commit();
        launch();

        assertEquals("cx-settings-user", MyApplication.getUserId(app));
        assertEquals("cx-secret", MyApplication.getPassword(app));
    }

    @Test
    public void aSettingsFileTheAppDidNotWriteRestoresNothing() throws Exception
    {
        // A pipe-separated plain-text file that the app did not write itself.
        file("BookWriterPaid/Settings/Settings.dat", "cx-user|cx-password|Someone");

        launch();

        // A password appearing means the app has finished setting up an account.
        waitFor(() -> MyApplication.getPassword(app) != null);
        assertNotEquals("cx-user", MyApplication.getUserId(app));
        // The ignored file leads to a fresh account that is registered on the server.
        assertNotNull("a new account instead", server.getUser(MyApplication.getUserId(app)));
    }

    private File file(String path, String text) throws Exception
    {
        File file = new File(storage, path);
        // Missing parent folders are created, so nested paths such as BookWriterPaid/Backup can be
        // written as a plain file.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static void deleteTree(File f)
    {
        // listFiles gives null for plain files, which ends the recursion. Children are deleted
        // first because File.delete fails on a folder that is not empty.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** The backup framework keeps its helpers and their files in fields that have no getters. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, String name, Object owner) throws Exception
    {
        // getDeclaredField finds only fields declared on that exact class, which is why the class
        // is passed in rather than taken from owner.getClass().
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
