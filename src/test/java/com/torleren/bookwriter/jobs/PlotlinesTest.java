/*
 * Exercises the plotline features through the UI under Robolectric. Each test seeds a book's
 * plotlines and items directly through BookDatabaseHelper, opens screens with the AppTestCase
 * helpers (launch, openBook, follow, settle), acts by clicking views or context menu items, and
 * then checks both the stored rows and the rendered views. Every test makes its own book and
 * queries by its bookId, so it reads back only its own rows. The private helpers find views by
 * position in the grid's TableLayout. They therefore depend on its shape: a header row, then one
 * row per plotline, then the add row, with the cells after the first child of each plotline row.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityPlotlineDetail;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plotlines of a book: the overview tab and the grid of plotlines and their items. */
public class PlotlinesTest extends AppTestCase
{
    private Context app;
    private BookDatabaseHelper db;

    /**
     * Runs before every test. Rows inserted through db are what the activities opened later
     * display.
     */
    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        keepBooksPrivate();
    }

    @Test
    public void theOverviewPagesThroughTheItemsAndItsEditButtonOpensTheGrid() throws Exception
    {
        int bookId = db.insertBook("Twin Rivers").bookId;
        // The last argument is the plotline's position: Hero at 0 and Villain at 1 give the row
        // order asserted below. The returned long is cast to the int id the item inserts need.
        int hero = (int) db.insertPlotline(bookId, "Hero", 0);
        db.insertPlotline(bookId, "Villain", 1);
        // Hero gets three items at positions 0 to 2, more than the two item columns the overview
        // shows at once, so paging has somewhere to go.
        db.insertPlotlineItem(bookId, hero, "Leaves home", 0);
        db.insertPlotlineItem(bookId, hero, "Meets guide", 1);
        db.insertPlotlineItem(bookId, hero, "Returns", 2);
        ActivityChapterList book = openBook(launch(), "Twin Rivers");
        ((ViewPager) book.findViewById(R.id.pager)).setCurrentItem(3);
        // Lets the pager attach the overview fragment before its view is searched for.
        settle();
        // Stays null if no PlotlineOverviewFragment is attached, in which case the list lookup
        // below fails.
        View overview = null;
        for (android.support.v4.app.Fragment f : book.getSupportFragmentManager().getFragments())
            if (f instanceof com.torleren.bookwriter.fragments.PlotlineOverviewFragment)
                overview = f.getView();
        ListView list = (ListView) overview.findViewById(android.R.id.list);

        // Each row is the plotline name followed by the two visible item columns. Villain has no
        // items, so both of its cells are empty strings.
        assertEquals(Arrays.asList("Hero", "Leaves home", "Meets guide"), row(list, 0));
        assertEquals(Arrays.asList("Villain", "", ""), row(list, 1));
        // After two Next clicks the window shows items 2 and 3, which is the last pair of Hero's
        // three items.
        book.findViewById(R.id.btnNext).performClick();
        book.findViewById(R.id.btnNext).performClick();
        assertEquals(Arrays.asList("Hero", "Meets guide", "Returns"), row(list, 0));
        // txtItem1 and txtItem2 are the 1-based numbers of the visible columns, so "2" and "3"
        // confirm the window moved by one.
        assertEquals(Arrays.asList("2", "3"), Arrays.asList(text(overview, R.id.txtItem1), text(overview, R.id.txtItem2)));
        // Back moves the window one step, to items 1 and 2.
        book.findViewById(R.id.btnBack).performClick();
        assertEquals(Arrays.asList("Hero", "Leaves home", "Meets guide"), row(list, 0));

        book.findViewById(R.id.btnEdit).performClick();
        // The started intent is only recorded, not launched, so it is checked for its target class
        // and book_id extra.
        Intent next = shadowOf(book).getNextStartedActivity();
        assertEquals(ActivityPlotlineDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(bookId, next.getIntExtra("book_id", -1));
    }

    @Test
    public void addRenameReorderAndDeletePlotlines() throws Exception
    {
        // The book starts with no plotlines, so the grid holds only the header row and the add
        // row.
        int bookId = db.insertBook("Grid Book").bookId;
        ActivityPlotlineDetail grid = openGrid("Grid Book");
        assertEquals("Grid Book", grid.getTitle().toString());

        // lastRowButton is the add button; each tap opens a name dialog, and answerDialog fills it
        // in.
        lastRowButton(grid).performClick();
        answerDialog("Romance");
        lastRowButton(grid).performClick();
        // The padded name is stored as "Mystery", so surrounding spaces are trimmed before saving.
        answerDialog(" Mystery ");
        // New plotlines are appended in the order they were added.
        assertEquals(Arrays.asList("Romance", "Mystery"), titles(db.getPlotlines(bookId)));
        assertEquals("Mystery", plotlineName(grid, 1).getText().toString());

        // Tapping a plotline's name opens the rename dialog for that plotline.
        plotlineName(grid, 0).performClick();
        answerDialog("Love");
        assertEquals(Arrays.asList("Love", "Mystery"), titles(db.getPlotlines(bookId)));

        View down = plotlineRow(grid, 0).findViewById(R.id.btn_movedown);
        // The move buttons stay GONE until the change-order menu action is used.
        assertEquals(View.GONE, down.getVisibility());
        shadowOf(grid).clickMenuItem(R.id.action_change_order);
        assertEquals(View.VISIBLE, plotlineRow(grid, 0).findViewById(R.id.btn_movedown).getVisibility());
        // In order mode the first row hides its up button with INVISIBLE rather than GONE, so it
        // keeps its space.
        assertEquals(View.INVISIBLE, plotlineRow(grid, 0).findViewById(R.id.btn_moveup).getVisibility());
        // Moving down swaps the two plotlines' positions in the database, and the grid is redrawn
        // in the new order.
        plotlineRow(grid, 0).findViewById(R.id.btn_movedown).performClick();
        assertEquals(Arrays.asList("Mystery", "Love"), titles(db.getPlotlines(bookId)));
        assertEquals("Mystery", plotlineName(grid, 0).getText().toString());

        // The delete action sits on the name's context menu and removes the whole plotline.
        contextItem(plotlineName(grid, 0), R.id.action_delete_plotline);
        assertEquals(Arrays.asList("Love"), titles(db.getPlotlines(bookId)));
        assertEquals("Love", plotlineName(grid, 0).getText().toString());
    }

    @Test
    public void addEditMoveAndDeleteItems() throws Exception
    {
        int bookId = db.insertBook("Cell Book").bookId;
        // plot is kept to check at the end that the surviving item still belongs to this plotline.
        int plot = (int) db.insertPlotline(bookId, "Quest", 0);
        ActivityPlotlineDetail grid = openGrid("Cell Book");

        // An empty cell shows "+". Clicking column 0 asks for a title and stores the item at
        // position 0, and column 1 then stores at position 1.
        cell(grid, 0, 0).performClick();
        answerDialog("Sets out");
        cell(grid, 0, 1).performClick();
        answerDialog("Crosses sea");
        // items renders each row as title@position, so one assertion checks both names and order.
        assertEquals(Arrays.asList("Sets out@0", "Crosses sea@1"), items(bookId));
        assertEquals("Crosses sea", cell(grid, 0, 1).getText().toString());

        cell(grid, 0, 1).performClick();
        answerDialog("Crosses desert");
        assertEquals(Arrays.asList("Sets out@0", "Crosses desert@1"), items(bookId));

        // Move right swaps positions with the neighbour: "Sets out@0" and "Crosses sea@1" become
        // "Crosses desert@0" and "Sets out@1".
        contextItem(cell(grid, 0, 0), R.id.action_move_plotline_right);
        assertEquals(Arrays.asList("Crosses desert@0", "Sets out@1"), items(bookId));
        // Moving the first cell left is a no-op, so the list is unchanged.
        contextItem(cell(grid, 0, 0), R.id.action_move_plotline_left);
        assertEquals("the first cell does not move left", Arrays.asList("Crosses desert@0", "Sets out@1"), items(bookId));
        contextItem(cell(grid, 0, 1), R.id.action_move_plotline_left);
        assertEquals(Arrays.asList("Sets out@0", "Crosses desert@1"), items(bookId));

        // On a cell, the same delete id removes only that item. The other item keeps position 1
        // with no renumbering, and column 0 shows "+" again.
        contextItem(cell(grid, 0, 0), R.id.action_delete_plotline);
        assertEquals(Arrays.asList("Crosses desert@1"), items(bookId));
        assertEquals("+", cell(grid, 0, 0).getText().toString());
        assertEquals(plot, db.getPlotlineItems(bookId).get(0).plotlineId);
    }

    @Test
    public void cutAnItemAndPasteItIntoAnEmptyCellOfAnotherPlotline() throws Exception
    {
        int bookId = db.insertBook("Paste Book").bookId;
        // Second has no items, so its column 0 is an empty "+" cell to paste into.
        int first = (int) db.insertPlotline(bookId, "First", 0);
        int second = (int) db.insertPlotline(bookId, "Second", 1);
        db.insertPlotlineItem(bookId, first, "Storm", 0);
        db.insertPlotlineItem(bookId, first, "Calm", 1);
        ActivityPlotlineDetail grid = openGrid("Paste Book");

        // With nothing cut, a long press on an empty cell shows no dialog. The check also accepts
        // a stale dialog that is no longer showing.
        cell(grid, 1, 0).performLongClick();
        assertTrue("no paste before a cut", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Cut Calm from First's column 1, then paste it into Second's column 0.
        contextItem(cell(grid, 0, 1), R.id.action_cut_plotline_item);
        contextItem(cell(grid, 1, 0), R.id.action_paste_plotline_item);

        // Cut and paste moves the existing row rather than copying it: there are still two items,
        // and Calm now has Second's id and position 0.
        List<PlotlineItem> items = db.getPlotlineItems(bookId);
        assertEquals(2, items.size());
        assertEquals("Storm", items.get(0).title);
        assertEquals(first, items.get(0).plotlineId);
        assertEquals("Calm", items.get(1).title);
        assertEquals(second, items.get(1).plotlineId);
        assertEquals(0, items.get(1).position);
        assertEquals("Calm", cell(grid, 1, 0).getText().toString());
    }

    /** Opens the book, its plotlines tab and, with the tab's edit button, the plotline grid. */
    private static ActivityPlotlineDetail openGrid(String bookName) throws Exception
    {
        ActivityChapterList book = openBook(launch(), bookName);
        ((ViewPager) book.findViewById(R.id.pager)).setCurrentItem(3);
        // The pager must have built the plotlines tab before its Edit button is clicked.
        settle();
        book.findViewById(R.id.btnEdit).performClick();
        // follow gives the ActivityPlotlineDetail started by the click. settle runs again before
        // any test reads the table.
        ActivityPlotlineDetail grid = follow(book, ActivityPlotlineDetail.class);
        settle();
        return grid;
    }

    private static List<String> row(ListView list, int position)
    {
        // Builds a fresh row view from the adapter with no convertView, so a row can be checked
        // whether or not the ListView has laid it out.
        View v = list.getAdapter().getView(position, null, list);
        return Arrays.asList(text(v, R.id.txtPlotlineName), text(v, R.id.txtItem1), text(v, R.id.txtItem2));
    }

    private static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static TableLayout table(ActivityPlotlineDetail grid)
    {
        return (TableLayout) grid.findViewById(R.id.tl_plotlines);
    }

    /** The row of the plotline at {@code index}; row 0 of the table holds the column numbers. */
    private static TableRow plotlineRow(ActivityPlotlineDetail grid, int index)
    {
        // getChildAt returns null for an index past the last row, so callers then fail on the cast
        // result.
        return (TableRow) table(grid).getChildAt(index + 1);
    }

    private static TextView plotlineName(ActivityPlotlineDetail grid, int index)
    {
        return (TextView) plotlineRow(grid, index).findViewById(R.id.btnPlotline);
    }

    /** The cell of the plotline at {@code index} in column {@code column} (an item or a "+"). */
    private static TextView cell(ActivityPlotlineDetail grid, int index, int column)
    {
        // Child 0 of the row comes before the cells, so column 0 is child 1.
        return (TextView) plotlineRow(grid, index).getChildAt(column + 1);
    }

    /** The add-plotline button below the plotlines. */
    private static View lastRowButton(ActivityPlotlineDetail grid)
    {
        // The add row is always the table's last child, even for a book with no plotlines, where
        // the table is just the header and this row.
        return ((ViewGroup) table(grid).getChildAt(table(grid).getChildCount() - 1)).getChildAt(0);
    }

    private static List<String> titles(ArrayList<Plotline> plotlines)
    {
        List<String> out = new ArrayList<String>();
        for (Plotline p : plotlines)
            out.add(p.title);
        return out;
    }

    private List<String> items(int bookId)
    {
        List<String> out = new ArrayList<String>();
        // Items come in the order getPlotlineItems returns them, which the assertions rely on, for
        // example "Sets out@0" before "Crosses sea@1".
        for (PlotlineItem i : db.getPlotlineItems(bookId))
            out.add(i.title + "@" + i.position);
        return out;
    }
}
