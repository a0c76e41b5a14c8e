/*
 * Robolectric tests that run the profile screen and an author's page against a stub server,
 * checking the server's records, the app's stored account, toasts and the local book database. A
 * typical test launches the book list, waits for the account it creates at start, reaches a screen
 * by tapping through the list, fills fields and saves from the menu, then polls with waitFor until
 * the server or the screen shows the result. The helpers at the end hold the waits these flows
 * need: account waits for the password before reading the id, and save waits for the progress bar
 * to hide. followedAuthor must run before launch, so the explore page already lists the author
 * when the list starts.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityAuthorStories;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityMyProfile;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests use the server field and the launch, settle, waitFor and texts helpers from AppTestCase;
 * screens under test are reached by clicks from the book list rather than started directly.
 */
public class ProfileTest extends AppTestCase
{
    @Test
    public void theFirstStartMakesAnAccountThatTheServerReadsBack() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);

        // The password kept by the app must equal the one the stub server recorded for this id, so
        // the account exists on the server and not only on the device.
        StubServer.User stored = server.getUser(id);
        assertEquals(MyApplication.getPassword(list), stored.password);
        // The generated id is checked only by its length of 32 characters.
        assertEquals(32, id.length());
        // userGet wraps its result, and value is cast to User; reading the name back through the
        // web layer checks that the generated "User_" name reached the server.
        User read = (User) WebInterface.userGet(list, id).value;
        assertEquals(MyApplication.getUserName(list), read.userName);
        assertTrue(read.userName.startsWith("User_"));

        // a later start keeps the stored account
        launch();
        // settle lets the second start finish before comparing; had that start made a new account,
        // the stored id would differ.
        settle();
        assertEquals(id, MyApplication.getUserId(list));
    }

    @Test
    public void editMyProfileAndSaveItTwice() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);
        ActivityMyProfile profile = openProfile(list);

        // The first six characters of the account id make this name differ from names given to
        // other accounts.
        type(profile, R.id.txtName, "Morwenna " + id.substring(0, 6));
        type(profile, R.id.txtLocation, "Truro");
        type(profile, R.id.txtBiography, "Writes about the coast.");
        save(profile);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.profile_updated)));
        assertEquals("Truro", server.getUser(id).location);
        assertEquals("Writes about the coast.", server.getUser(id).biography);

        type(profile, R.id.txtName, "Morwenna Trelawny " + id.substring(0, 6));
        save(profile);
        // The second save is checked by polling the server's stored name until it matches the
        // longer name.
        waitFor(() -> ("Morwenna Trelawny " + id.substring(0, 6)).equals(server.getUser(id).name));

        // Pausing and resuming the list makes it refresh, and the header is expected to show the
        // new name.
        resume(list);
        assertTrue(texts(list.getWindow().getDecorView()).contains("Morwenna Trelawny " + id.substring(0, 6)));
    }

    @Test
    public void aShortOrTakenNameIsNotSaved() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);
        // newUser registers a second account; index 2 of its result is used as that account's
        // name, which is then offered as a duplicate.
        String[] other = newUser("Taken " + id.substring(0, 6));
        ActivityMyProfile profile = openProfile(list);

        // A three-letter name is expected to be refused with the too-short message.
        type(profile, R.id.txtName, "Ann");
        save(profile);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.name_too_short)));

        type(profile, R.id.txtName, other[2]);
        save(profile);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.duplicate_user_name)));
        // After both refusals the server still holds the generated name and the app does not mark
        // the name as chosen.
        assertEquals(MyApplication.getUserName(list), server.getUser(id).name);
        assertFalse(MyApplication.isUserNameSet(list));
    }

    @Test
    public void pickAnAvatarSaveItAndSeeItInTheHeader() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);
        ActivityMyProfile profile = openProfile(list);

        profile.findViewById(R.id.user_image).performClick();
        // Tapping the avatar must start a pick for a result, with "crop" passed as the string
        // "true".
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("true", pick.intent.getStringExtra("crop"));
        // The reply carries a 400x500 bitmap under "data"; the screen must show it before anything
        // is saved.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888)));
        assertNotNull(bitmap(profile, R.id.user_image));

        save(profile);
        // The stub stores avatars as users/<id>.jpg under its data directory; waiting for a
        // non-empty file covers the asynchronous upload.
        File uploaded = new File(server.getDataDir(), "users/" + id + ".jpg");
        waitFor(() -> uploaded.length() > 0);
        assertNotNull(WebInterface.loadUserImage(id));

        resume(list);
        assertNotNull(bitmap(list, R.id.user_image));
    }

    @Test
    public void aPickerResultWithoutAnImageIsReported() throws Exception
    {
        ActivityMyProfile profile = openProfile(launch());
        profile.findViewById(R.id.user_image).performClick();
        // A reply with no data intent must give the error toast and leave no local avatar file
        // behind.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertTrue(ShadowToast.showedToast(profile.getString(R.string.error_getting_image)));
        assertFalse(BookWriterTools.getUserImageFile(profile).exists());
    }

    @Test
    public void exportMyProfileCodeAndImportItAfterReinstalling() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);
        String name = MyApplication.getUserName(list);
        ActivityMyProfile profile = openProfile(list);

        shadowOf(profile).clickMenuItem(R.id.action_export);
        // The started intent wraps the share intent under EXTRA_INTENT, and the profile code is
        // its text extra.
        Intent shared = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String code = shared.getStringExtra(Intent.EXTRA_TEXT);

        // Clearing the default preferences removes the stored account, so the import has to
        // restore the id and password from the code alone.
        PreferenceManager.getDefaultSharedPreferences(profile).edit().clear().commit();
        shadowOf(profile).clickMenuItem(R.id.action_import);
        answerDialog(code);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.profile_imported)));
        assertEquals(id, MyApplication.getUserId(profile));
        assertEquals(server.getUser(id).password, MyApplication.getPassword(profile));
        // The name field is refilled with the account's name once the import finishes.
        assertEquals(name, ((EditText) profile.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void anUnreadableCodeIsRefused() throws Exception
    {
        ActivityBookList list = launch();
        String id = account(list);
        ActivityMyProfile profile = openProfile(list);

        // One code does not decode; the other decodes to two fields only. Each is refused and
        // leaves the screen out of its busy state.
        for (String code : new String[] { "not a profile code", BookWriterTools.encodeSettings(id, "secret", "") }) {
            shadowOf(profile).clickMenuItem(R.id.action_import);
            answerDialog(code);
            // A refused code is reported as text in the latest dialog, not as a toast.
            assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(profile.getString(R.string.error_import_profile)));
            assertEquals(View.GONE, profile.findViewById(R.id.progressBar).getVisibility());
        }
        assertEquals(id, MyApplication.getUserId(profile));
    }

    @Test
    public void importingACodeRestoresAvatarStoriesAndCollaborations() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Index 0 of newUser's result is the id, 1 the password and 2 the name, the order
        // encodeSettings takes below.
        String[] me = newUser("Restored " + BookWriterTools.randomString(6));
        BookWriterTools.saveUserImage(app, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        WebInterface.userUpdateFull(app, me[0], me[1], me[2], "", "");
        // Deleting the local avatar after uploading it means only the import can bring the image
        // file back.
        assertTrue(BookWriterTools.getUserImageFile(app).delete());
        String[] author = newUser("Novelist " + BookWriterTools.randomString(6));
        String storyId = BookWriterTools.randomString(64);
        WebInterface.storyInsert(app, author[0], author[1], storyId, "Harbour Lights", 0, "EN", "{\"mChapters\":[]}", 0, "", "", "", "", 3);
        WebInterface.storyGet(app, me[0], storyId);
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        // A local book is shared as a collaboration under key and then destroyed locally, so
        // finding it afterwards shows the import fetched it from the server.
        Book book = db.insertBook("Shared Shore");
        String key = BookWriterTools.randomString(64);
        WebInterface.collaborationInsert(app, me[0], me[1], key, book.name, book.toJsonString(app), 0, 1, 1, "");
        db.destroyBook(book.bookId);

        ActivityMyProfile profile = openProfile(launch());
        shadowOf(profile).clickMenuItem(R.id.action_import);
        answerDialog(BookWriterTools.encodeSettings(me[0], me[1], me[2]));
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.profile_imported)));

        assertEquals(me[0], MyApplication.getUserId(profile));
        assertEquals(me[2], ((EditText) profile.findViewById(R.id.txtName)).getText().toString());
        assertTrue(BookWriterTools.getUserImageFile(profile).exists());
        // The checks read index 0, so they expect the restored story and book to be the first
        // entries in the local database.
        assertEquals(storyId, db.getStories().get(0).storyId);
        assertTrue(db.getCollaborations().contains(key));
        assertEquals("Shared Shore", db.getBooks(BookFilter.NotDeleted).get(0).name);
    }

    // The stub rejects the password and the app shows ErrorCode's mapped message
    @Test
    public void aCodeWithAWrongPasswordShowsTheMappedErrorAndKeepsTheAccount() throws Exception
    {
        String[] other = newUser("Guarded " + BookWriterTools.randomString(6));
        ActivityBookList list = launch();
        String id = account(list);
        ActivityMyProfile profile = openProfile(list);

        shadowOf(profile).clickMenuItem(R.id.action_import);
        // Prefixing the real password with "wrong" keeps the id and name valid while the server
        // rejects the credentials.
        answerDialog(BookWriterTools.encodeSettings(other[0], "wrong" + other[1], other[2]));
        // The expected toast is the action's title, " - ", then the general error text.
        String expected = profile.getString(R.string.import_profile) + " - " + profile.getString(R.string.error_general);
        waitFor(() -> ShadowToast.showedToast(expected));
        assertEquals(id, MyApplication.getUserId(profile));
    }

    @Test
    public void anAuthorsPageShowsTheProfileAndStories() throws Exception
    {
        String[] author = followedAuthor();
        WebInterface.storyInsert(RuntimeEnvironment.getApplication(), author[0], author[1], BookWriterTools.randomString(64), "The Grey Sea", 0, "EN", "{\"mChapters\":[]}", 0, "", "", "", "", 10);

        ActivityAuthorStories page = openAuthor(launch());
        // The action bar title is the author's name, index 2 of newUser's result.
        assertEquals(author[2], page.getSupportActionBar().getTitle());
        waitFor(() -> texts(page.getWindow().getDecorView()).contains("The Grey Sea"));
        // Location and biography come from the userUpdateFull call in followedAuthor.
        waitFor(() -> texts(page.getWindow().getDecorView()).contains("Writes sea stories"));
        assertTrue(texts(page.getWindow().getDecorView()).contains("York"));
    }

    @Test
    public void unfollowAndFollowAnAuthorFromTheirPage() throws Exception
    {
        String[] author = followedAuthor();
        String me = MyApplication.getUserId(RuntimeEnvironment.getApplication());
        ActivityAuthorStories page = openAuthor(launch());
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(page);
        waitFor(() -> texts(page.getWindow().getDecorView()).contains("York"));

        // The author is already followed when the page opens, so the first tap unfollows; both the
        // server and the local favourites list must catch up.
        page.findViewById(R.id.btnSubscribe).performClick();
        waitFor(() -> !server.isFollowing(me, author[0]));
        waitFor(() -> db.getFavouriteAuthors().isEmpty());

        page.findViewById(R.id.btnSubscribe).performClick();
        waitFor(() -> server.isFollowing(me, author[0]));
        waitFor(() -> !db.getFavouriteAuthors().isEmpty());
        assertEquals(author[0], db.getFavouriteAuthors().get(0).userId);
        // After following again, the button's drawable must come from the subscribed icon
        // resource.
        assertEquals(R.drawable.ic_subscribed, shadowOf(((ImageView) page.findViewById(R.id.btnSubscribe)).getDrawable()).getCreatedFromResId());
    }

    /** The account the book list made at start. */
    private static String account(Activity list) throws Exception
    {
        // A non-null password marks the end of account creation, so the id read next belongs to a
        // finished account.
        waitFor(() -> MyApplication.getPassword(list) != null);
        return MyApplication.getUserId(list);
    }

    /** An author in York whom the app's account (made before the start) follows. */
    private static String[] followedAuthor()
    {
        Application app = RuntimeEnvironment.getApplication();
        // getOrCreateUser's value is cast to String[], with the account id at index 0.
        String[] me = (String[]) BookWriterTools.getOrCreateUser(app).value;
        String[] author = newUser("Author " + BookWriterTools.randomString(6));
        WebInterface.userUpdateFull(app, author[0], author[1], author[2], "York", "Writes sea stories");
        // The follow is sent with the password the app has stored for its own account.
        WebInterface.userAddUserSubscription(app, me[0], MyApplication.getPassword(app), author[0]);
        return author;
    }

    /** Taps the first favourite author on the explore page. */
    private static ActivityAuthorStories openAuthor(ActivityBookList list) throws Exception
    {
        RecyclerView authors = (RecyclerView) list.findViewById(R.id.rv_my_favourite_authors);
        // The favourites list fills asynchronously, so the wait avoids tapping a row that is not
        // there yet.
        waitFor(() -> authors.getChildCount() > 0);
        // The click goes to the user view inside the first row, not the row itself.
        authors.getChildAt(0).findViewById(R.id.user).performClick();
        return follow(list, ActivityAuthorStories.class);
    }

    private static ActivityMyProfile openProfile(ActivityBookList list)
    {
        // The header area of the book list opens the user's own profile.
        list.findViewById(R.id.rl_user_profile).performClick();
        return follow(list, ActivityMyProfile.class);
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Saves and waits until the save has finished and the fields are reloaded. */
    private static void save(ActivityMyProfile profile) throws Exception
    {
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // The progress bar hiding marks the end of the save; settle then lets the reload of the
        // fields run.
        waitFor(() -> profile.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        settle();
    }

    /** The book list comes back to the front. */
    private static void resume(Activity list)
    {
        // Calling pause then resume runs the list's resume path, which the tests rely on to redraw
        // the header.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
    }

    private static Bitmap bitmap(Activity activity, int id)
    {
        // The casts assume an ImageView holding a BitmapDrawable; another drawable type throws
        // instead of returning, so a returned bitmap means an image is shown.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }
}
