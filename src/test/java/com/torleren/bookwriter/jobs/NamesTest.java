/*
 * Robolectric tests of a book's names on a phone and on a tablet layout. On the phone the
 * chapter-list pager shows tab 0 first, chapters on tab 1 and names on tab 2. On the tablet, names
 * and chapters open in a detail container beside the lists, and leaving an edited name asks first.
 * Set-up and checks go straight through BookDatabaseHelper. The Name fields are type for the
 * group, part1 for the first name, part2 for the surname, part3 for details, part4 for the title
 * and part5 for the nickname. Chapter text refers to a name with tags such as "[@id|FULL]",
 * "[@id|PART1]" and "[@id|PART2]", which delete refuses to break and tagging writes.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityNameDetail;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Names of a book: add, edit, delete and tag them, on a phone and on a tablet. */
public class NamesTest extends AppTestCase
{
    /**
     * Robolectric qualifiers for a 1024 by 768 dp screen; the tests marked with it use the
     * two-pane views such as detail_container, name_list and add_name.
     */
    private static final String TABLET = "w1024dp-h768dp";

    private Context app;
    private BookDatabaseHelper db;

    @Before
    public void setUp()
    {
        // Runs before each test, giving each one the application and the database helper it writes
        // to.
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        keepBooksPrivate();
    }

    @Test
    public void addANameOnTheNamesTabAndOpenIt() throws Exception
    {
        int bookId = db.insertBook("Silver Lanterns").bookId;
        ActivityChapterList book = openBook(launch(), "Silver Lanterns");
        showTab(book, 2);

        // On the names tab, the new action inserts a name with type "Group" and the no_name_set
        // placeholder as first name, then opens it.
        shadowOf(book).clickMenuItem(R.id.action_new);

        ArrayList<Name> names = db.getNames(bookId);
        assertEquals(1, names.size());
        assertEquals("Group", names.get(0).type);
        assertEquals(app.getString(R.string.no_name_set), names.get(0).part1);
        ActivityNameDetail detail = follow(book, ActivityNameDetail.class);
        // The detail screen gets the name through the "name_id" extra and takes the book's name as
        // its title.
        assertEquals(names.get(0).nameId, detail.getIntent().getIntExtra("name_id", -1));
        assertEquals("Silver Lanterns", detail.getTitle().toString());
    }

    @Test
    public void theNewButtonOnTheOverviewTabAddsNoName() throws Exception
    {
        int bookId = db.insertBook("Idle Overview").bookId;
        ActivityChapterList book = openBook(launch(), "Idle Overview");

        // The pager is still on tab 0, where the new action only asks the user to choose a tab.
        shadowOf(book).clickMenuItem(R.id.action_new);

        assertTrue(toastShown(app.getString(R.string.choose_tab)));
        assertTrue(db.getNames(bookId).isEmpty());
        assertTrue(db.getChapters(bookId).isEmpty());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theTabletButtonAddsANameAndShowsItInTheDetailPane() throws Exception
    {
        int bookId = db.insertBook("Tablet Lanterns").bookId;
        ActivityChapterList book = openBook(launch(), "Tablet Lanterns");

        // On a tablet the list pane's add_name button adds the name and shows it in the detail
        // pane, with no new activity.
        book.findViewById(R.id.add_name).performClick();
        settle();

        ArrayList<Name> names = db.getNames(bookId);
        assertEquals(1, names.size());
        assertEquals(names.get(0).nameId, nameDetail(book).getNameId());
        assertTrue(texts(book.findViewById(R.id.name_list)).contains(app.getString(R.string.no_name_set)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theDrawerHeaderBesideAChapterAddsANameAndBackReturnsToTheChapter() throws Exception
    {
        int bookId = db.insertBook("Drawer Lanterns").bookId;
        int chapterId = newChapter(bookId, "Night fell.");
        ActivityChapterList book = openBook(launch(), "Drawer Lanterns");
        clickItem((ListView) book.findViewById(R.id.chapter_list).findViewById(android.R.id.list), 0);
        // The chapter tapped in the left pane is now shown in the detail pane.
        assertEquals(chapterId, ((ChapterDetailFragment) detailPane(book)).getChapterId());

        // Adding from the drawer header replaces the chapter in the detail pane; back then
        // restores the chapter.
        clickHeader((ListView) book.findViewById(R.id.left_drawer));

        ArrayList<Name> names = db.getNames(bookId);
        assertEquals(1, names.size());
        assertEquals(names.get(0).nameId, nameDetail(book).getNameId());
        book.onBackPressed();
        settle();
        assertEquals(chapterId, ((ChapterDetailFragment) detailPane(book)).getChapterId());
    }

    @Test
    public void theEditorDrawerHeaderAddsANameOpensItAndRefreshesTheDrawer() throws Exception
    {
        int bookId = db.insertBook("Editor Lanterns").bookId;
        newChapter(bookId, "Dawn came.");
        ActivityChapterList book = openBook(launch(), "Editor Lanterns");
        // Tab 1 holds the chapter list; its row 0 opens the chapter editor as its own activity.
        showTab(book, 1);
        clickItem((ListView) book.findViewById(android.R.id.list), 0);
        ActivityChapterDetail editor = follow(book, ActivityChapterDetail.class);
        settle();
        ListView drawer = (ListView) editor.findViewById(R.id.left_drawer);

        clickHeader(drawer);

        ArrayList<Name> names = db.getNames(bookId);
        assertEquals(1, names.size());
        // The name screen is started for a result, so the editor can refresh when it returns.
        Intent next = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ActivityNameDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(names.get(0).nameId, next.getIntExtra("name_id", -1));

        Name name = names.get(0);
        name.part1 = "Mara";
        name.part2 = "Smith";
        db.updateName(name);
        // The name is renamed in the database and the result is delivered as cancelled; the
        // drawer's row 1, below the header at row 0, still shows "Mara Smith", so the refresh
        // happens whatever the result.
        shadowOf(editor).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals("Mara Smith", drawer.getAdapter().getItem(1).toString());
    }

    @Test
    public void editedNameIsSavedOnUpAndOnBackButNotOnCancel() throws Exception
    {
        int bookId = db.insertBook("Painted Doors").bookId;
        int nameId = newName(bookId, "Ann", "Smith");

        ActivityNameDetail detail = openName(nameId);
        assertEquals("Ann", field(detail, R.id.first_name).getText().toString());
        // The group is saved trimmed, so " Family " is stored as "Family".
        field(detail, R.id.group).setText(" Family ");
        field(detail, R.id.title).setText("Dr");
        field(detail, R.id.first_name).setText("Anna");
        field(detail, R.id.surname).setText("Smythe");
        field(detail, R.id.nickname).setText("Nan");
        field(detail, R.id.details).setText("Tall, left-handed.");
        // Up saves every field and finishes the screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        Name saved = db.getName(nameId);
        assertEquals("Family", saved.type);
        assertEquals("Dr", saved.part4);
        assertEquals("Anna", saved.part1);
        assertEquals("Smythe", saved.part2);
        assertEquals("Nan", saved.part5);
        assertEquals("Tall, left-handed.", saved.part3);
        assertTrue(detail.isFinishing());

        detail = openName(nameId);
        field(detail, R.id.nickname).setText("Annie");
        // Back also saves.
        detail.onBackPressed();
        assertEquals("Annie", db.getName(nameId).part5);

        detail = openName(nameId);
        field(detail, R.id.nickname).setText("Dropped");
        // Cancel discards the edit, so the nickname stays "Annie" and not "Dropped".
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        assertEquals("Annie", db.getName(nameId).part5);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletLeavingAnEditedNameAsksWhetherToSaveIt() throws Exception
    {
        int bookId = db.insertBook("Tablet Doors").bookId;
        int nameId = newName(bookId, "Ann", "Smith");
        ActivityChapterList book = openBook(launch(), "Tablet Doors");
        ListView list = (ListView) book.findViewById(R.id.name_list).findViewById(android.R.id.list);

        clickItem(list, 0);
        // On a tablet the name's fields sit in the detail pane, so they are found through the
        // activity.
        field(book, R.id.first_name).setText("Anna");
        book.onBackPressed();
        // The positive answer saves, empties the detail pane and refreshes the list to "Anna
        // Smith".
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("Anna", db.getName(nameId).part1);
        assertNull(detailPane(book));
        assertTrue(texts(list).contains("Anna Smith"));

        clickItem(list, 0);
        field(book, R.id.first_name).setText("Hannah");
        shadowOf(book).clickMenuItem(android.R.id.home);
        // The negative answer leaves without saving, so the first name stays "Anna".
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertEquals("Anna", db.getName(nameId).part1);
    }

    @Test
    public void aNameIsDeletedOnlyWhileNoChapterUsesIt() throws Exception
    {
        int bookId = db.insertBook("Quiet Names").bookId;
        int used = newName(bookId, "Ann", "Smith");
        int unused = newName(bookId, "Bob", "Jones");
        newChapter(bookId, "");
        // One empty chapter and one chapter with two tags of the used name.
        newChapter(bookId, "[@" + used + "|FULL] met [@" + used + "|PART1].");
        ActivityChapterList book = openBook(launch(), "Quiet Names");
        showTab(book, 2);
        ListView list = nameList(book);

        contextItem(list, 0, R.id.action_delete_name);
        // Row 0 is the used name; the count in the refusal is 2, matching the two tags in the one
        // chapter that uses it, and both names remain.
        assertTrue(toastShown(app.getString(R.string.cannot_delete).replace("[COUNT]", "2")));
        assertEquals(2, db.getNames(bookId).size());

        // Row 1 is the unused name, which is deleted from the database and from the list.
        contextItem(list, 1, R.id.action_delete_name);
        assertNull(db.getName(unused));
        assertEquals(1, db.getNames(bookId).size());
        assertTrue(!texts(list).contains("Bob Jones"));
    }

    @Test
    public void tagANameEverywhereInTheBook() throws Exception
    {
        int bookId = db.insertBook("Tagged Pages").bookId;
        int nameId = newName(bookId, "Ann", "Smith");
        int first = newChapter(bookId, "Ann Smith came. Annie stayed.");
        int second = newChapter(bookId, "Later, Smith left. LeeAnn met Ann");
        ActivityNameDetail detail = openName(nameId);

        shadowOf(detail).clickMenuItem(R.id.action_findandupdate);

        // Tagging replaces whole words only: "Ann Smith" becomes FULL, "Smith" becomes PART2 and
        // the last "Ann" becomes PART1, while "Annie" and "LeeAnn" stay as they are; that is 3
        // changes, the number in the toast.
        assertEquals("[@" + nameId + "|FULL] came. Annie stayed.", db.getChapter(first).getScript());
        assertEquals("Later, [@" + nameId + "|PART2] left. LeeAnn met [@" + nameId + "|PART1]", db.getChapter(second).getScript());
        assertTrue(toastShown(app.getString(R.string.names_updated).replace("[CHANGED]", "3")));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletTaggingANameIsConfirmedFirst() throws Exception
    {
        int bookId = db.insertBook("Tablet Tags").bookId;
        int nameId = newName(bookId, "Ann", "Smith");
        int chapterId = newChapter(bookId, "Ann waved.");
        ActivityChapterList book = openBook(launch(), "Tablet Tags");
        clickItem((ListView) book.findViewById(R.id.name_list).findViewById(android.R.id.list), 0);

        shadowOf(book).clickMenuItem(R.id.action_findandupdate);
        // On a tablet the action first asks, and nothing changes until the positive answer.
        assertEquals("Ann waved.", db.getChapter(chapterId).getScript());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("[@" + nameId + "|PART1] waved.", db.getChapter(chapterId).getScript());
    }

    /** Opens the name's detail screen as the names tab of its book does. */
    private ActivityNameDetail openName(int nameId) throws Exception
    {
        Name name = db.getName(nameId);
        // Each call starts a fresh book list; the book is looked up through name.order and opened
        // on the names tab.
        ActivityChapterList book = openBook(launch(), db.getBook(name.order).name);
        showTab(book, 2);
        ListView list = nameList(book);
        // Clicks the row whose Name has this id; ids are unique, so at most one row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Name) list.getAdapter().getItem(i)).nameId == nameId)
                clickItem(list, i);
        return follow(book, ActivityNameDetail.class);
    }

    private static void showTab(ActivityChapterList book, int position) throws Exception
    {
        ((ViewPager) book.findViewById(R.id.pager)).setCurrentItem(position);
        // Settling lets the pager create and show the fragment of the chosen tab.
        settle();
    }

    private static ListView nameList(ActivityChapterList book)
    {
        // Takes the list of the first FragmentNameList among the activity's fragments, and fails
        // the test if there is none.
        for (android.support.v4.app.Fragment f : book.getSupportFragmentManager().getFragments())
            if (f instanceof com.torleren.bookwriter.fragments.FragmentNameList)
                return (ListView) f.getView().findViewById(android.R.id.list);
        throw new AssertionError("no name list");
    }

    private static android.support.v4.app.Fragment detailPane(ActivityChapterList book)
    {
        // Returns null when the detail pane holds no fragment, which the tablet tests assert after
        // a save.
        return book.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    private static NameDetailFragment nameDetail(ActivityChapterList book)
    {
        return (NameDetailFragment) detailPane(book);
    }

    private static EditText field(Activity activity, int id)
    {
        return (EditText) activity.findViewById(id);
    }

    /** Taps the list's header button (the drawer's "add name"). */
    private static void clickHeader(ListView list) throws Exception
    {
        // Checks that position 0 is the add_name button before clicking it, so a header that is
        // missing or moved fails here and does not tap a name row.
        assertEquals(app().getString(R.string.add_name), ((android.widget.Button) list.getAdapter().getView(0, null, list)).getText().toString());
        list.getAdapter().getView(0, null, list).performClick();
        settle();
    }

    private static Context app()
    {
        // clickHeader is static and cannot use the app instance field, so it reads the application
        // here.
        return RuntimeEnvironment.getApplication();
    }

    /** Long-presses the list row and picks the context menu item with this id. */
    private static void contextItem(ListView list, int position, int itemId) throws Exception
    {
        // populateItems lays out the rows so getChildAt works; the child index is the adapter
        // position minus the first visible position.
        shadowOf(list).populateItems();
        contextItem(list.getChildAt(position - list.getFirstVisiblePosition()), itemId);
    }
}
