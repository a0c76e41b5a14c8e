/*
 * Shared groundwork for the app's Robolectric tests. A static block starts the shared stub server
 * when the class loads, and a @Before hook clears the app's static caches and reopens the database
 * for the current test. Static helpers launch and follow activities, operate alert dialogs, search
 * the view tree, and seed the database and server through the app's own calls. Helpers that click
 * idle the main looper afterwards, so the click's posted work has run before the test checks
 * anything. Waiting helpers pair looper idling with real sleeps because app work runs on real
 * background threads.
 */
package com.torleren.bookwriter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torleren.bookwriter.fragments.ExploreFragment;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub web service runs (started before any app class reads its
 * URLs), activities are launched as Android launches them, and the helpers below wait for the
 * app's background threads and drive its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestCase
{
    protected static final StubServer server;

    /**
     * A static initializer cannot throw checked exceptions, so a failure is rethrown unchecked and
     * the class then fails to initialise.
     */
    static
    {
        try
        {
            server = StubServer.shared();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric gives each test a fresh database file and preferences, but the app keeps its
     * open database and its theme and filter settings in statics: drop them before each test.
     */
    @Before
    public void forgetAppStatics() throws Exception
    {
        // Each pair names a class under com.torleren.bookwriter and one of its static fields,
        // which is nulled through reflection, private fields included. If a name no longer
        // matches, the lookup throws and every test fails in setup.
        for (String[] f : new String[][] { { "tools.BookDatabaseHelper", "instance" }, { "tools.MyApplication", "themeRes" },
                { "tools.MyApplication", "themeName" }, { "tools.MyApplication", "hideNsfwCache" } })
        {
            Field field = Class.forName("com.torleren.bookwriter." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Opened now on this test's files, so that work an earlier test left running cannot open
        // that test's database again in its place.
        BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The launcher activity, created, started, resumed and visible. */
    protected static ActivityBookList launch()
    {
        // Builds ActivityBookList directly rather than resolving the launcher, but with the
        // MAIN/LAUNCHER intent the system would send.
        return Robolectric.buildActivity(ActivityBookList.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
    }

    /**
     * Starts the activity that {@code from} started next, with the intent it used. The intro that
     * the book list opens on a first start is passed over unless it is the one expected.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected)
    {
        // Each getNextStartedActivity call consumes one recorded intent, so skipped intros are
        // gone for later calls. The loop stops at the first non-intro intent, or at once when the
        // intro itself is expected.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent().getClassName().endsWith(".ActivityIntro") && !expected.getSimpleName().equals("ActivityIntro"))
            next = shadowOf(from).getNextStartedActivity();
        // Only an exact class name passes; a subclass of expected, or no started activity at all,
        // fails the test.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(expected, next).setup().visible().get();
    }

    /** Runs posted work until {@code done} holds, letting background threads finish (10 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception
    {
        // 200 rounds with a 50 ms sleep bound the wait near ten seconds. done is checked right
        // after each idle, so a condition already true returns without sleeping.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Lets background threads run and their results reach the UI. */
    protected static void settle() throws Exception
    {
        // Ten idle-and-sleep rounds give about half a second, and the last idle delivers anything
        // posted during the final sleep. Unlike waitFor, nothing is checked.
        for (int i = 0; i < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the support library AlertDialog passes; a framework dialog, or no dialog at all,
        // fails the test.
        if (!(d instanceof AlertDialog))
            throw new AssertionError("no alert dialog showing: " + d);
        return (AlertDialog) d;
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    protected static void answerDialog(String text)
    {
        AlertDialog d = latestDialog();
        // The first EditText in depth-first order gets the text. A dialog without one yields null
        // here, and setText then throws.
        EditText field = findFirst(d.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pressDialogButton(int which)
    {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; a button the dialog
        // lacks comes back null, and the click throws.
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog. */
    protected static void pickDialogItem(int position)
    {
        ListView list = latestDialog().getListView();
        // populateItems lays out the list's rows so item clicks behave as on a device. The clicked
        // view is built fresh from the adapter, and position doubles as the row id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a toast with this text was shown (background tasks may have shown others since). */
    protected static boolean toastShown(String text)
    {
        // showedToast looks through every toast shown in this test, whereas latestToast returns
        // only the last one's text.
        return ShadowToast.showedToast(text);
    }

    protected static <V extends View> V findFirst(View root, Class<V> type)
    {
        // Depth-first, parent before children; returns the first match, which may be root itself,
        // or null. Unlike texts, it also looks inside hidden views.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                V v = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The texts of the visible text views under {@code root}. */
    protected static List<String> texts(View root)
    {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out)
    {
        // A hidden view is skipped with its whole subtree. Shown text views are added even when
        // empty, so the list may hold empty strings.
        if (!v.isShown())
            return;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The view with this id on the card of the named book (card views carry their Book as tag). */
    protected static View bookView(Activity list, String name, int id)
    {
        // views lists every view, hidden ones included. The first view in tree order with the id
        // and the book's name wins, so with two books of one name it is the earlier card.
        for (View v : views(list.getWindow().getDecorView()))
            if (v.getId() == id && v.getTag() instanceof Book && ((Book) v.getTag()).name.equals(name))
                return v;
        throw new AssertionError("no card view for " + name);
    }

    private static List<View> views(View root)
    {
        List<View> out = new ArrayList<View>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** Taps the book's card on the list and opens the book. */
    protected static ActivityChapterList openBook(Activity list, String name) throws Exception
    {
        // Settling first lets pending work post the cards before the search. Settling after lets
        // the opened chapter list finish its own start-up work.
        settle();
        bookView(list, name, R.id.book).performClick();
        ActivityChapterList book = follow(list, ActivityChapterList.class);
        settle();
        return book;
    }

    /** Launches the app, opens the book's card and then its chapter at {@code position}. */
    protected static ActivityController<ActivityChapterDetail> openChapter(String bookName, int position) throws Exception
    {
        ActivityChapterList chapters = openBook(launch(), bookName);
        clickItem((ListView) chapters.findViewById(android.R.id.list), position);
        Intent next = shadowOf(chapters).getNextStartedActivity();
        assertEquals(ActivityChapterDetail.class.getName(), next.getComponent().getClassName());
        // The controller is returned rather than the activity, so tests can drive later lifecycle
        // steps such as pause.
        ActivityController<ActivityChapterDetail> controller = Robolectric.buildActivity(ActivityChapterDetail.class, next).setup().visible();
        settle();
        return controller;
    }

    protected static void clickItem(ListView list, int position) throws Exception
    {
        // Same click path as pickDialogItem, but followed by settle rather than a single idle, so
        // work the click starts on other threads can finish.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Long-presses the view and picks the context menu item with this id. */
    protected static void contextItem(View v, int itemId) throws Exception
    {
        // The long click shows the context menu as a framework AlertDialog whose adapter yields
        // MenuItem objects. The item is matched by id, not by position.
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
            {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                settle();
                return;
            }
        throw new AssertionError("no context menu item " + itemId);
    }

    private static BookDatabaseHelper db()
    {
        return BookDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static int newBook(String name)
    {
        return db().insertBook(name).bookId;
    }

    /** A new last chapter of the book with this text; returns its id. */
    protected static int newChapter(int bookId, String script)
    {
        BookDatabaseHelper db = db();
        // Position -1 adds the chapter at the end, and the chapter is then taken as the last
        // element of getChapters. Its script is set on that object and written back with
        // saveChapter.
        db.insertChapterAt(bookId, -1);
        ArrayList<Chapter> chapters = db.getChapters(bookId);
        Chapter chapter = chapters.get(chapters.size() - 1);
        chapter.setScript(script);
        db.saveChapter(chapter);
        return chapter.chapterId;
    }

    protected static int newName(int bookId, String first, String last)
    {
        BookDatabaseHelper db = db();
        // Inserts into a group named Group, with the last three string arguments empty. The id is
        // taken from the last entry of getNames, so this depends on that list giving the newest
        // name last.
        db.insertName(bookId, "Group", first, last, "", "", "");
        ArrayList<Name> names = db.getNames(bookId);
        return names.get(names.size() - 1).nameId;
    }

    /** New books stay on the device: by default the app makes each new book a collaboration on the server. */
    protected static void keepBooksPrivate()
    {
        // commit writes synchronously, so the setting is in place before the next app call reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("collaborateNewBooks", false).commit();
    }

    /** External storage mounted, as the app's folders, exports and backups need. */
    protected static void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    protected static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Whether one of the app's background threads of this name is running. */
    protected static boolean running(String threadName)
    {
        // Matches exact names across every live thread in the JVM, so a same-named thread left
        // over from an earlier test also counts.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(threadName))
                return true;
        return false;
    }

    /** A new account made by the app's own call; it becomes this device's user: {id, password, name}. */
    protected static String[] account()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The stored user id is cleared before getOrCreateUser runs. The result is read back from
        // the app's stored id, password and name, not from the call's return value.
        MyApplication.setUserId(app, null);
        BookWriterTools.getOrCreateUser(app);
        return new String[] {MyApplication.getUserId(app), MyApplication.getPassword(app), MyApplication.getUserName(app)};
    }

    /** A user made through the app's own call: {id, password, name}. */
    protected static String[] newUser(String name)
    {
        // Id and password are each 32 random characters; a reply value other than 0 fails the
        // test.
        String id = BookWriterTools.randomString(32), password = BookWriterTools.randomString(32);
        assertEquals(0, WebInterface.userInsert(RuntimeEnvironment.getApplication(), id, name, password).value);
        return new String[] { id, password, name };
    }

    /** Publishes a one-chapter story by {@code author} through the app's call; returns its id. */
    protected static String story(String[] author, String title)
    {
        // The 64-character id is chosen here, not by the server. The JSON holds one chapter whose
        // script is the text openStory waits for. Unlike newUser, the call's result is not
        // checked.
        String id = BookWriterTools.randomString(64);
        WebInterface.storyInsert(RuntimeEnvironment.getApplication(), author[0], author[1], id, title, 0, "EN",
                "{\"mChapters\":[{\"ChapterName\":\"One\",\"ChapterNumber\":1,\"Script\":\"Once upon a time.\"}]}",
                1, "About " + title, "", "FN", "", 4);
        return id;
    }

    protected static ExploreFragment explore(ActivityBookList list)
    {
        // Only fragments added to the support manager are searched, and the first ExploreFragment
        // wins.
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof ExploreFragment)
                return (ExploreFragment) f;
        throw new AssertionError("no explore fragment");
    }

    /** The story cell (R.id.book) under {@code root} showing {@code title}. */
    protected static View storyCell(View root, String title)
    {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText matches case-insensitively on contained text, so another title
        // containing this one can match first. With no match at all, get(0) throws. From the first
        // match the loop climbs the parents to the view with id R.id.book.
        root.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v = views.get(0); v != null; v = (View) v.getParent())
            if (v.getId() == R.id.book)
                return v;
        throw new AssertionError("no story cell for " + title);
    }

    /** From the launcher: the story's card in the latest list, the overview's Open button. */
    protected static ActivityStory openStory(String title) throws Exception
    {
        ActivityBookList list = launch();
        // The explore list fills asynchronously, so this polls for the title, for up to ten
        // seconds, instead of settling a fixed time.
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_latest)).contains(title));
        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ActivityStory story = follow(list, ActivityStory.class);
        // The reader counts as ready once the script that story publishes is visible.
        waitFor(() -> texts(story.getWindow().getDecorView()).contains("Once upon a time."));
        return story;
    }
}
