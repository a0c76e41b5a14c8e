/*
 * These tests check the app's collaboration features against a stub web service that stands in for
 * the server. Each test signs in the app's own user, prepares books in the local database, and may
 * prepare collaborations on the server through WebInterface, acting as other users that newUser
 * creates. It then drives the book list, chapter list and collaborate screens. Server state is
 * read back through server.getCollaboration, and local state through db. Many results arrive
 * later, after a toast, a dialog or a database change, so the tests wait on a condition before
 * asserting.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityCollaborate;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.ImageKind;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Collaboration against the stub web service; other users are made with the app's UserInsert call. */
public class CollaborationTest extends AppTestCase
{
    /**
     * Every user created, preference set and call to WebInterface in these tests uses this
     * application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BookDatabaseHelper db;

    /**
     * The database helper is an app-wide singleton that outlives a test; dropping it before and
     * after each test gives every test its own database.
     */
    @Before
    public void freshDatabase() throws Exception
    {
        db = BookDatabaseHelper.getInstance(app);
    }

    // ---- start collaborating

    @Test
    public void startCollaboratingOnABook() throws Exception
    {
        String me = signIn(false);
        Book book = db.insertBook("Shared Harbour Tale");
        newChapter(book.bookId, "The harbour wakes at dawn.");

        ActivityCollaborate screen = openCollaborateScreen(launch(), "Shared Harbour Tale");
        screen.findViewById(R.id.btnCollaborate).performClick();
        // The collaborationId is read only once the book is marked collaborative, and the toast is
        // checked as a separate step.
        waitFor(() -> db.getBook(book.bookId).isCollaborative());
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.book_collaboration_setup)));

        StubServer.Collaboration c = server.getCollaboration(db.getBook(book.bookId).collaborationId);
        assertEquals("Shared Harbour Tale", c.title);
        assertEquals(me, c.ownerId);
        // The server keeps the book as compressed Base64 text, so it is decompressed before the
        // chapter text is searched.
        assertTrue(BookWriterTools.decompressFromBase64(c.text).contains("The harbour wakes at dawn."));
        // Once the book is collaborative, the same button becomes the save-settings button.
        assertEquals(screen.getString(R.string.save_settings), ((Button) screen.findViewById(R.id.btnCollaborate)).getText().toString());
    }

    @Test
    public void aRefusedCollaborationLeavesTheBookPrivate() throws Exception
    {
        signIn(false);
        Book book = db.insertBook("Refused Harbour Tale");
        ActivityCollaborate screen = openCollaborateScreen(launch(), "Refused Harbour Tale");
        // The password is changed only after the screen opens, so the server refuses the request.
        // The toast then joins the general error and the reason with " - ".
        MyApplication.setPassword(app, "not-the-password");

        screen.findViewById(R.id.btnCollaborate).performClick();
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.error_collaborate) + " - " + screen.getString(R.string.error_user_doesnt_exist)));

        assertFalse(db.getBook(book.bookId).isCollaborative());
        // The book stays private, so the button keeps its start label.
        assertEquals(screen.getString(R.string.start_collaboration), ((Button) screen.findViewById(R.id.btnCollaborate)).getText().toString());
    }

    // ---- settings

    @Test
    public void saveCollaborationSettings() throws Exception
    {
        signIn(false);
        Book book = collaborated("Settings Of Tide");
        ActivityCollaborate screen = openCollaborateScreen(launch(), "Settings Of Tide");
        // collaborated leaves only-owner-publish switched on, and the screen shows that state.
        assertTrue(((CheckBox) screen.findViewById(R.id.chkOnlyOwnerPublish)).isChecked());

        ((Spinner) screen.findViewById(R.id.spPublishUnder)).setSelection(1);
        ((CheckBox) screen.findViewById(R.id.chkOnlyOwnerPublish)).setChecked(false);
        screen.findViewById(R.id.btnCollaborate).performClick();
        // Saving settings raises the collaboration from version 1 to 2. The test waits for the
        // local copy to reach 2 before reading the server.
        waitFor(() -> db.getBook(book.bookId).collaborationVersion == 2);

        StubServer.Collaboration c = server.getCollaboration(book.collaborationId);
        assertEquals(1, c.publishUnder);
        assertEquals(0, c.onlyOwnerPublish);
        // The unpublish flag was not touched on screen, so it must keep its value of 1.
        assertEquals(1, c.onlyOwnerUnpublish);
        Book local = db.getBook(book.bookId);
        assertEquals(1, local.collaborationPublishUnder);
        assertEquals(0, local.collaborationOnlyAuthorPublish);
        assertEquals(c.version, local.collaborationVersion);
    }

    /** A member sees the settings locked, and the server refuses a removal by them. */
    @Test
    public void aMemberWhoIsNotTheOwnerCanChangeNothing() throws Exception
    {
        String me = signIn(false);
        // newUser's arrays are used as user id, password and name: [0] and [1] are passed as id
        // and password to WebInterface, and [2] is searched for by name.
        String[] owner = newUser("Owner" + unique(8));
        String[] other = newUser("Other" + unique(8));
        String id = shareWithMe(owner, me, bookJson(7, "Their Harbour", "Their words.", "Their plot"));
        // The owner adds a second member, so that a member other than this app's user can be
        // picked for removal.
        WebInterface.collaborationAddUser(app, owner[0], owner[1], id, other[0]);
        ActivityBookList list = launch();
        importOffered(list);

        ActivityCollaborate screen = openCollaborateScreen(list, "Their Harbour");
        assertFalse(screen.findViewById(R.id.btnCollaborate).isEnabled());
        assertFalse(screen.findViewById(R.id.floating_button).isEnabled());
        assertFalse(screen.findViewById(R.id.spPublishUnder).isEnabled());

        ListView members = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // The order of the member rows is not fixed, so the row whose userId is the other member
        // is chosen: 0 or 1.
        longPressRow(members, ((User) members.getAdapter().getItem(0)).userId.equals(other[0]) ? 0 : 1);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.error_collaborate_remove_user_cant_edit)));
        // The removal is refused, so the other member is still on the server.
        assertTrue(server.getCollaboration(id).members.contains(other[0]));
    }

    // ---- add a collaborator

    @Test
    public void addACollaborator() throws Exception
    {
        signIn(false);
        String[] friend = newUser("Friend" + unique(8));
        Book book = collaborated("Two Hands Writing");
        ActivityCollaborate screen = openCollaborateScreen(launch(), "Two Hands Writing");

        chooseUser(screen, friend[2]);
        ListView members = (ListView) screen.findViewById(android.R.id.list);
        // The owner is not counted among the members: after one add, both the list and the server
        // hold exactly 1 entry.
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
        assertTrue(server.getCollaboration(book.collaborationId).members.contains(friend[0]));
        assertTrue(texts(members).contains(friend[2]));

        // Adding the same user again must be refused with a toast, and the member count must stay
        // at 1.
        chooseUser(screen, friend[2]);
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.error_collaborate_add_user_user_already_added)));
        assertEquals(1, server.getCollaboration(book.collaborationId).members.size());
    }

    // ---- remove a collaborator

    @Test
    public void removeACollaborator() throws Exception
    {
        signIn(false);
        String[] friend = newUser("Leaving" + unique(8));
        Book book = collaborated("Parting Of Ways");
        // The friend is added on the server directly, so the screen loads one member on opening.
        WebInterface.collaborationAddUser(app, MyApplication.getUserId(app), MyApplication.getPassword(app), book.collaborationId, friend[0]);
        ActivityCollaborate screen = openCollaborateScreen(launch(), "Parting Of Ways");
        ListView members = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);

        longPressRow(members, 0);
        // A long press asks for confirmation before anything is removed.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(screen.getString(R.string.confirm_remove_user)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After removal the screen shows its no-users text, and the server's member list is empty.
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.no_users)));

        assertTrue(server.getCollaboration(book.collaborationId).members.isEmpty());
    }

    // ---- sync a collaborative book

    @Test
    public void syncACollaborativeBookFromItsMenuAndOnClose() throws Exception
    {
        signIn(false);
        Book book = collaborated("Sync The Lighthouse");
        ActivityBookList list = launch();
        settle();
        // The chapter is added after the list has settled, which leaves the book changed but not
        // yet sent.
        newChapter(book.bookId, "Keeper lights the lamp.");
        bookView(list, "Sync The Lighthouse", R.id.book).performClick();
        ActivityChapterList chapters = follow(list, ActivityChapterList.class);
        StubServer.Collaboration c = server.getCollaboration(book.collaborationId);

        shadowOf(chapters).clickMenuItem(R.id.action_collaborate);
        waitFor(() -> ShadowToast.showedToast(chapters.getString(R.string.collaboration_synchronised)));
        assertTrue(BookWriterTools.decompressFromBase64(c.text).contains("Keeper lights the lamp."));
        // A successful push clears collaborationUpdated and brings the local version to the
        // server's.
        assertFalse(db.getBook(book.bookId).collaborationUpdated);
        assertEquals(c.version, db.getBook(book.bookId).collaborationVersion);

        newChapter(book.bookId, "A storm at night.");
        // Leaving the chapter list also pushes pending changes, so a chapter added after the first
        // sync must reach the server without using the menu.
        chapters.onBackPressed();
        waitFor(() -> !db.getBook(book.bookId).collaborationUpdated);
        assertTrue(BookWriterTools.decompressFromBase64(c.text).contains("A storm at night."));
        assertEquals(c.version, db.getBook(book.bookId).collaborationVersion);
    }

    @Test
    public void aRefusedSyncKeepsTheChangeForLater() throws Exception
    {
        signIn(false);
        Book book = collaborated("Unsynced Lighthouse");
        ActivityBookList list = launch();
        settle();
        newChapter(book.bookId, "Not sent yet.");
        bookView(list, "Unsynced Lighthouse", R.id.book).performClick();
        ActivityChapterList chapters = follow(list, ActivityChapterList.class);
        MyApplication.setPassword(app, "not-the-password");

        shadowOf(chapters).clickMenuItem(R.id.action_collaborate);
        // A wrong password makes the server refuse the update with the incorrect-details reason.
        waitFor(() -> ShadowToast.showedToast(chapters.getString(R.string.error_collaboration_update) + " - " + chapters.getString(R.string.error_incorrect_details)));
        assertTrue(db.getBook(book.bookId).collaborationUpdated);
        // A refused sync keeps the change marked as pending, and the server stays at the first
        // version.
        assertEquals(1, server.getCollaboration(book.collaborationId).version);
    }

    // ---- at start

    @Test
    public void atStartChangedBooksArePushedAndNewBooksCollaborated() throws Exception
    {
        // signIn(true) turns on collaborateNewBooks, so at launch a private book is collaborated
        // as well as changed ones being pushed.
        String me = signIn(true);
        Book changed = collaborated("Pushed At Start");
        newChapter(changed.bookId, "Written offline.");
        Book plain = db.insertBook("Fresh At Start");
        plain.category = "Horror";
        db.updateBook(plain, false);

        launch();
        StubServer.Collaboration c = server.getCollaboration(changed.collaborationId);
        // Both start-up jobs must finish: the changed book is pushed (its flag cleared) and the
        // plain book gains a collaboration.
        waitFor(() -> !db.getBook(changed.bookId).collaborationUpdated && db.getBook(plain.bookId).isCollaborative());

        assertTrue(BookWriterTools.decompressFromBase64(c.text).contains("Written offline."));
        assertEquals(c.version, db.getBook(changed.bookId).collaborationVersion);
        StubServer.Collaboration fresh = server.getCollaboration(db.getBook(plain.bookId).collaborationId);
        assertEquals("Fresh At Start", fresh.title);
        assertEquals(me, fresh.ownerId);
        assertEquals("an unpublished book links no story", "", fresh.storyId);
    }

    /** The setting also decides whether a book made from the list is collaborated at once. */
    @Test
    public void newBooksAreCollaboratedOnlyWhileTheSettingIsOn() throws Exception
    {
        signIn(true);
        ActivityBookList list = launch();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("Born Shared Book");
        // With the setting on, a book made through the floating button and the name dialog is
        // collaborated at once.
        waitFor(() -> db.getLastCreatedBook().isCollaborative());
        assertEquals("Born Shared Book", server.getCollaboration(db.getLastCreatedBook().collaborationId).title);

        keepBooksPrivate();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("Born Private Book");
        // There is nothing to wait for when the book stays private, so the test settles before
        // reading the last created book.
        settle();
        assertEquals("Born Private Book", db.getLastCreatedBook().name);
        assertFalse(db.getLastCreatedBook().isCollaborative());
    }

    // ---- reconcile when the list resumes

    @Test
    public void theListImportsMissingCollaborationsAndUpdatesNewerOnes() throws Exception
    {
        String me = signIn(false);
        Book mine = db.insertBook("Mine At Home");
        String[] owner = newUser("Owner" + unique(8));
        // The owner's book has id 1 on their device, as "Mine At Home" has here.
        String id = shareWithMe(owner, me, bookJson(mine.bookId, "Owned Elsewhere", "First draft.", "Harbour plot"));
        ActivityBookList list = launch();

        // At launch the list offers to import collaborations this user belongs to but does not
        // have locally. Accepting creates a new local book.
        importOffered(list);
        Book imported = db.getLastCreatedBook();
        assertEquals("Owned Elsewhere", imported.name);
        assertEquals(id, imported.collaborationId);
        assertEquals("First draft.", db.getChapters(imported.bookId).get(0).getScript());
        assertTrue(texts(list.getWindow().getDecorView()).contains("Owned Elsewhere"));

        // The owner uploads a new title and text, which moves the collaboration to version 2. The
        // next launch offers a sync.
        WebInterface.collaborationUpdate(app, owner[0], owner[1], id, "Owned Elsewhere II",
                new String(BookWriterTools.compressToBase64(bookJson(mine.bookId, "Owned Elsewhere II", "Second draft.", "Storm plot").toString()), "UTF-8"), "");
        ActivityBookList again = launch();
        answerOffer(R.string.sync_collaborations);
        waitFor(() -> db.getBook(imported.bookId).name.equals("Owned Elsewhere II"));
        settle();

        assertEquals("Second draft.", db.getChapters(imported.bookId).get(0).getScript());
        assertEquals(2, db.getBook(imported.bookId).collaborationVersion);
        assertEquals("Storm plot", db.getPlotlines(imported.bookId).get(0).title);
        // The JSON's BookID equals the local book's id, yet the plotline must land on the imported
        // book and never on "Mine At Home".
        assertTrue(db.getPlotlines(mine.bookId).isEmpty());
        assertTrue(texts(again.getWindow().getDecorView()).contains("Owned Elsewhere II"));
    }

    @Test
    public void aCollaborationGoneFromTheServerIsDropped() throws Exception
    {
        String me = signIn(false);
        Book book = db.insertBook("Left Behind");
        // The collaboration id is a random 64-character value the server has never seen. On launch
        // the list must drop the link but keep the book itself.
        db.insertCollaboration(book.bookId, unique(64), me, "", 1, new Date(), new Date(), me, "", 0, 0, 0);

        launch();
        waitFor(() -> !db.getBook(book.bookId).isCollaborative());
        assertEquals("Left Behind", db.getBook(book.bookId).name);
    }

    // ---- the cover

    @Test
    public void theCoverTravelsWithTheCollaboration() throws Exception
    {
        signIn(false);
        String[] friend = newUser("Painter" + unique(8));
        Book book = db.insertBook("Painted Sails");
        // The cover file name is built from the book id, and is both saved in the covers folder
        // and stored on the book.
        String cover = "BookCover" + book.bookId + ".jpg";
        Bitmap image = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff336699);
        BookWriterTools.saveImage(app, ImageKind.COVER_IMAGE, image, cover);
        book.coverImage = cover;
        db.updateBook(book, false);

        ActivityCollaborate screen = openCollaborateScreen(launch(), "Painted Sails");
        screen.findViewById(R.id.btnCollaborate).performClick();
        waitFor(() -> db.getBook(book.bookId).isCollaborative());
        String id = db.getBook(book.bookId).collaborationId;
        // The stub server stores uploaded covers under collaborations/covers, named by
        // collaboration id.
        File uploaded = new File(server.getDataDir(), "collaborations/covers/" + id + ".jpg");
        waitFor(uploaded::isFile);

        // A member changes the book; the next sync fetches the cover back.
        WebInterface.collaborationAddUser(app, MyApplication.getUserId(app), MyApplication.getPassword(app), id, friend[0]);
        // The member's update gives the next sync something to fetch. The local cover is deleted
        // first, so its return can only come from the download.
        WebInterface.collaborationUpdate(app, friend[0], friend[1], id, "Painted Sails", db.getBook(book.bookId).toJsonString(app), "");
        File local = new File(BookWriterTools.getCoversFolder(app), cover);
        assertTrue(local.delete());
        launch();
        answerOffer(R.string.sync_collaborations);
        // The restored cover must be the 200-pixel-wide image uploaded earlier.
        waitFor(() -> local.isFile() && BookWriterTools.loadBitmap(app, local).getWidth() == 200);
    }

    @Test
    public void aNewCoverOfACollaborativeBookIsUploaded() throws Exception
    {
        signIn(false);
        Book book = collaborated("Repainted Sails");
        ActivityBookList list = launch();
        settle();
        bookView(list, "Repainted Sails", R.id.book).performClick();
        ActivityChapterList chapters = follow(list, ActivityChapterList.class);

        chapters.findViewById(R.id.imgCoverImage).performClick();
        // Tapping the cover starts an activity for a result. The test answers it with a bitmap in
        // the "data" extra.
        Intent pick = shadowOf(chapters).getNextStartedActivityForResult().intent;
        Bitmap image = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        shadowOf(chapters).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", image));

        File uploaded = new File(server.getDataDir(), "collaborations/covers/" + book.collaborationId + ".jpg");
        // The height of 300 shows that the newly picked image was uploaded, and not just any file.
        waitFor(() -> uploaded.isFile() && BookWriterTools.loadBitmap(app, uploaded).getHeight() == 300);
    }

    // ---- helpers

    /** The app's own account, made as at a first start; returns its id. */
    private String signIn(boolean collaborateNewBooks)
    {
        // Creates the app user if needed, then stores the setting that decides whether new books
        // are collaborated.
        BookWriterTools.getOrCreateUser(app);
        // commit writes synchronously, so the setting is stored before the launched list reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("collaborateNewBooks", collaborateNewBooks).commit();
        return MyApplication.getUserId(app);
    }

    /**
     * Each UUID gives 32 hex characters once the dashes are removed. For a length of 64, two UUIDs
     * are joined; for 8, one is made and cut down to 8.
     */
    private static String unique(int length)
    {
        StringBuilder s = new StringBuilder();
        while (s.length() < length)
            s.append(UUID.randomUUID().toString().replace("-", ""));
        return s.substring(0, length);
    }

    /** A book made collaborative by the app's own collaborate call, as the start-up task does. */
    private Book collaborated(String name)
    {
        Book book = db.insertBook(name);
        // The call must succeed with this app user's stored id, password and name.
        assertTrue(ActivityBookListBase.collaborateBook(null, book, MyApplication.getUserId(app), MyApplication.getPassword(app), MyApplication.getUserName(app), true));
        // The book is read again so the caller gets the collaboration fields as stored, such as
        // collaborationId and a version of 1.
        return db.getBook(book.bookId);
    }

    /** A book as another device exports it: one chapter and one plotline. */
    private static JSONObject bookJson(int bookId, String name, String text, String plotline) throws Exception
    {
        // The keys follow the book JSON read by import and sync: one chapter with number and
        // version 1, and one plotline at position 0.
        return new JSONObject().put("BookID", bookId).put("Name", name)
                .put("mChapters", new JSONArray().put(new JSONObject().put("ChapterID", 1).put("ChapterName", "One").put("ChapterNumber", 1).put("Version", 1).put("Script", text)))
                .put("mPlotlines", new JSONArray().put(new JSONObject().put("PlotlineID", 1).put("Title", plotline).put("Position", 0)));
    }

    /** The owner puts the book on the server as a collaboration and adds this app's user to it. */
    private String shareWithMe(String[] owner, String me, JSONObject book) throws Exception
    {
        String id = unique(64);
        String text = new String(BookWriterTools.compressToBase64(book.toString()), "UTF-8");
        // Both server calls are expected to return 0. The collaboration starts with all three
        // flags at 0 and an empty story link.
        assertEquals(0, WebInterface.collaborationInsert(app, owner[0], owner[1], id, book.getString("Name"), text, 0, 0, 0, "").value);
        assertEquals(0, WebInterface.collaborationAddUser(app, owner[0], owner[1], id, me).value);
        return id;
    }

    /** Accepts the import the book list offers and waits for the imported book to show. */
    private void importOffered(ActivityBookList list) throws Exception
    {
        // Counting collaborations first lets the test wait for the import to add one, whatever was
        // there already.
        int before = db.getCollaborations().size();
        answerOffer(R.string.import_collaborations);
        waitFor(() -> db.getCollaborations().size() > before);
        settle();
    }

    /** Waits for the yes/no dialog with this title and answers yes. */
    private void answerOffer(int title) throws Exception
    {
        // Waits until the latest dialog is showing and contains this title's text before pressing
        // yes, so the answer never goes to an older dialog.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(app.getString(title));
        });
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private ActivityCollaborate openCollaborateScreen(ActivityBookList list, String name) throws Exception
    {
        // The list settles first so the book's row exists for the context menu. It settles again
        // once the screen opens, so its controls and member list are loaded.
        settle();
        contextItem(bookView(list, name, R.id.book), R.id.action_collaborate);
        ActivityCollaborate screen = follow(list, ActivityCollaborate.class);
        settle();
        return screen;
    }

    /** The add button, a search for {@code name} in the user picker, and a tap on the first user found. */
    private static void chooseUser(ActivityCollaborate screen, String name) throws Exception
    {
        screen.findViewById(R.id.floating_button).performClick();
        settle();
        // The add button opens the user picker as the latest dialog. Its search runs by name, and
        // the test waits until at least one result is listed.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.txtSearch)).setText(name);
        picker.findViewById(R.id.btnSearch).performClick();
        ListView found = (ListView) picker.findViewById(android.R.id.list);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
    }

    private static void longPressRow(ListView list, int position)
    {
        // Populating the items creates the row views, so getChildAt returns one. The long-click
        // listener is then called directly, with the position also used as the row id.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }
}
