/*
 * Tests drive the chapter editor under Robolectric. Each test creates a book and its chapters in
 * the app database and opens the editor on one chapter. It then acts on the editable text, the
 * style buttons, menu items, the names drawer or dialogs, and checks the script read back from the
 * database or what is shown on screen. Stored scripts keep bold, italic and centre as inline HTML
 * and names as tags of the form [@id|FORM], while the editor shows plain text with spans. Settings
 * are written to the default shared preferences before the chapter is opened.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.LinedEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chapter editor, reached from the book list through the book's chapter list. */
public class EditorTest extends AppTestCase
{
    private Context app;
    private BookDatabaseHelper db;

    @Before
    public void setUp() throws Exception
    {
        // Every test shares this one application context and the singleton database helper, so
        // rows written by newBook and newChapter are the ones the activity reads.
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        keepBooksPrivate();
    }

    @Test
    public void typedTextIsSavedWhenLeavingWithUp() throws Exception
    {
        // newChapter returns the chapter's database id, which the later checks use. openChapter
        // takes the book title and the chapter's position in that book, and returns the activity
        // controller.
        int chapterId = newChapter(newBook("Harbour Lights"), "The tide came in.");
        ActivityChapterDetail detail = openChapter("Harbour Lights", 0).get();
        typeAtEnd(editor(detail), " Gulls cried.");

        // The assertions below require that this single up-arrow click saves the appended text,
        // shows the saved toast and finishes the activity.
        shadowOf(detail).clickMenuItem(android.R.id.home);

        assertEquals("The tide came in. Gulls cried.", db.getChapter(chapterId).getScript());
        assertTrue(toastShown(app.getString(R.string.chapter_saved)));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void editsAreSavedOnSaveBackAndPauseButNotWithoutChanges() throws Exception
    {
        int chapterId = newChapter(newBook("Quiet Orchard"), "Apples.");
        // The history size is taken before the editor opens, so the last check counts only the
        // versions this test's saves add.
        int versions = db.getChapterHistory(chapterId).size();
        ActivityController<ActivityChapterDetail> controller = openChapter("Quiet Orchard", 0);
        ActivityChapterDetail detail = controller.get();

        // A save and a pause/resume cycle with nothing typed must add no history version.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        controller.pause().resume();
        assertEquals("nothing typed, nothing saved", versions, db.getChapterHistory(chapterId).size());

        typeAtEnd(editor(detail), " Pears.");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals("Apples. Pears.", db.getChapter(chapterId).getScript());

        typeAtEnd(editor(detail), " Plums.");
        // Pausing alone must store the text. The controller is resumed afterwards so the same
        // activity can take the next edit.
        controller.pause();
        assertEquals("Apples. Pears. Plums.", db.getChapter(chapterId).getScript());
        controller.resume();

        typeAtEnd(editor(detail), " Figs.");
        detail.onBackPressed();
        assertEquals("Apples. Pears. Plums. Figs.", db.getChapter(chapterId).getScript());
        // Exactly three versions are expected: Pears by the save item, Plums by the pause and Figs
        // by back. The earlier save and pause with no changes add none.
        assertEquals(versions + 3, db.getChapterHistory(chapterId).size());
    }

    @Test
    public void editsAreAutosavedAfterTheChosenMinutes() throws Exception
    {
        // The frequency is stored as the string "3". The checks at 179 and 181 seconds pin it to
        // three minutes, that is 180 seconds after the edit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autosavefrequency", "3").commit();
        int chapterId = newChapter(newBook("Slow Clock"), "Tick.");
        ActivityChapterDetail detail = openChapter("Slow Clock", 0).get();
        typeAtEnd(editor(detail), " Tock.");

        // At 179 seconds the autosave deadline has not passed, so the database still holds the
        // opening text.
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertEquals("Tick.", db.getChapter(chapterId).getScript());
        // Two more seconds bring the clock to 181 seconds, past the 180-second deadline, so the
        // edit must now be stored.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Tick. Tock.", db.getChapter(chapterId).getScript());
        // An autosave stores the text without leaving the editor, unlike up and back.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutSaving() throws Exception
    {
        int chapterId = newChapter(newBook("Torn Page"), "Kept.");
        ActivityController<ActivityChapterDetail> controller = openChapter("Torn Page", 0);
        LinedEditText editor = editor(controller.get());
        // The text goes in at whatever cursor the editor opened with. Its position does not matter
        // because cancel must discard it.
        type(editor, "Dropped. ");

        shadowOf(controller.get()).clickMenuItem(R.id.action_cancel);
        // The full teardown after cancel shows that neither the cancel item nor the pause in the
        // teardown stored "Dropped. ".
        controller.pause().stop().destroy();

        assertTrue(controller.get().isFinishing());
        assertEquals("Kept.", db.getChapter(chapterId).getScript());
    }

    @Test
    public void editorFollowsTheFontSizeLinesAndThemeSettings() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("editfontsize", "24").putBoolean("showLines", true).putString("theme", "1").commit();
        // Theme 1 only takes effect after reloadTheme. The finally block below undoes both steps
        // so later tests run with theme 0.
        MyApplication.reloadTheme(app);
        try
        {
            newChapter(newBook("Night Ink"), "Dark.");
            ActivityChapterDetail detail = openChapter("Night Ink", 0).get();
            LinedEditText editor = editor(detail);

            // The stored string "24" must arrive as the editor's text size, compared with a small
            // float tolerance.
            assertEquals(24f, editor.getTextSize(), 0.01f);
            // The editor is drawn into an off-screen bitmap of its own size, so the shadow canvas
            // records every line the ruled-lines setting draws.
            Canvas canvas = new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888));
            editor.draw(canvas);
            assertTrue("ruled lines drawn", shadowOf(canvas).getLinePaintHistoryCount() > 0);
            assertEquals(app.getResources().getColor(R.color.DarkSlightlyTransparent),
                    ((ColorDrawable) detail.findViewById(R.id.right_drawer).getBackground()).getColor());
        }
        finally
        {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "0").commit();
            MyApplication.reloadTheme(app);
        }
    }

    @Test
    public void boldItalicAndCentreAreStoredAndShownAgain() throws Exception
    {
        // Offsets used below: "Hello" is 0 to 5 and "world" is 6 to 11. "Hello world." takes 12
        // characters, the newline sits at 12 and "The end." starts at 13.
        int chapterId = newChapter(newBook("Styled Letters"), "Hello world.\nThe end.");
        ActivityChapterDetail detail = openChapter("Styled Letters", 0).get();
        LinedEditText editor = editor(detail);
        editor.setSelection(0, 5);
        detail.findViewById(R.id.btnBold).performClick();
        editor.setSelection(6, 11);
        detail.findViewById(R.id.btnItalic).performClick();
        // A plain cursor at 15 lies inside "The end.". Centre therefore acts on that paragraph,
        // and the stored script wraps only that line in the div.
        editor.setSelection(15);
        detail.findViewById(R.id.btnCentre).performClick();
        shadowOf(detail).clickMenuItem(android.R.id.home);

        assertEquals("<b>Hello</b> <i>world</i>.\n<div align=\"center\" >The end.</div>", db.getChapter(chapterId).getScript());

        // Reopening parses the stored HTML back into spans. The spans are checked rather than the
        // text, because the text shows no tags.
        ActivityChapterDetail again = openChapter("Styled Letters", 0).get();
        Editable text = editor(again).getText();
        StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        assertEquals("Hello", span(text, styles, Typeface.BOLD));
        assertEquals("world", span(text, styles, Typeface.ITALIC));
        AlignmentSpan[] centred = text.getSpans(0, text.length(), AlignmentSpan.class);
        assertEquals(Layout.Alignment.ALIGN_CENTER, centred[0].getAlignment());
        assertEquals("The end.", text.subSequence(text.getSpanStart(centred[0]), text.getSpanEnd(centred[0])).toString());
        // Offset 2 lies inside the bold "Hello", so moving the cursor there must check the bold
        // toggle and leave italic unchecked.
        editor(again).setSelection(2);
        assertTrue(((ToggleButton) again.findViewById(R.id.btnBold)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.btnItalic)).isChecked());
    }

    @Test
    public void longPressOnAStyleButtonRemovesThatFormatting() throws Exception
    {
        int chapterId = newChapter(newBook("Plain Again"), "<b>Loud</b> and <i>soft</i>.\n<div align=\"center\" >Middle</div>");
        ActivityChapterDetail detail = openChapter("Plain Again", 0).get();

        // After the bold removal, only the b tags leave the stored script. The italic and centre
        // markup survive until their own buttons are long-pressed.
        removeFormatting(detail, R.id.btnBold);
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals("Loud and <i>soft</i>.\n<div align=\"center\" >Middle</div>", db.getChapter(chapterId).getScript());

        removeFormatting(detail, R.id.btnCentre);
        removeFormatting(detail, R.id.btnItalic);
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals("Loud and soft.\nMiddle", db.getChapter(chapterId).getScript());
    }

    @Test
    public void undoAndRedoTheLastEdit() throws Exception
    {
        int chapterId = newChapter(newBook("Second Thoughts"), "Yes.");
        int versions = db.getChapterHistory(chapterId).size();
        ActivityChapterDetail detail = openChapter("Second Thoughts", 0).get();
        LinedEditText editor = editor(detail);
        typeAtEnd(editor, " No");
        typeAtEnd(editor, ".");

        // " No" and "." were typed one right after the other, so one undo removes both. The second
        // undo finds nothing left and leaves "Yes." unchanged.
        shadowOf(detail).clickMenuItem(R.id.action_undo);
        assertEquals("typing in quick succession is one step", "Yes.", editor.getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_undo);
        assertEquals("Yes.", editor.getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_redo);
        assertEquals("Yes. No.", editor.getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_undo);
        // Leaving after the final undo stores "Yes.", the same as the opening text. The history
        // check still expects one new version.
        shadowOf(detail).clickMenuItem(android.R.id.home);

        assertEquals("Yes.", db.getChapter(chapterId).getScript());
        assertEquals("the undone edit still counts as a change", versions + 1, db.getChapterHistory(chapterId).size());
    }

    @Test
    public void typingElsewhereIsANewUndoStep() throws Exception
    {
        newChapter(newBook("Afterthoughts"), "Yes.");
        ActivityChapterDetail detail = openChapter("Afterthoughts", 0).get();
        LinedEditText editor = editor(detail);
        // The cursor moves to the start before "So " and to the end before "!". The two insertions
        // at different places make separate undo steps, so one undo removes only "!".
        editor.setSelection(0);
        type(editor, "So ");
        typeAtEnd(editor, "!");

        shadowOf(detail).clickMenuItem(R.id.action_undo);
        assertEquals("So Yes.", editor.getText().toString());
    }

    @Test
    public void renameTheChapter() throws Exception
    {
        int chapterId = newChapter(newBook("Named Parts"), "Text.");
        ActivityChapterDetail detail = openChapter("Named Parts", 0).get();

        shadowOf(detail).clickMenuItem(R.id.action_change_chapter_name);
        // answerDialog enters the name in the open dialog. The subtitle shows it without the
        // leading and trailing spaces.
        answerDialog("  The Crossing ");
        assertEquals("The Crossing", detail.getSupportActionBar().getSubtitle());

        shadowOf(detail).clickMenuItem(R.id.action_change_chapter_name);
        answerDialog("   ");
        // A name of spaces only falls back to "Chapter" plus the chapter number, here 1.
        assertEquals("a blank name shows the number", "Chapter 1", detail.getSupportActionBar().getSubtitle());

        shadowOf(detail).clickMenuItem(R.id.action_change_chapter_name);
        answerDialog("Landfall");
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals("Landfall", db.getChapter(chapterId).name);
    }

    @Test
    public void newChapterAfterThisOne() throws Exception
    {
        int bookId = newBook("Growing Tale");
        int first = newChapter(bookId, "First.");
        int second = newChapter(bookId, "Second.");
        ActivityChapterDetail detail = openChapter("Growing Tale", 0).get();
        typeAtEnd(editor(detail), " More.");

        // Creating a new chapter from the first chapter must store the first chapter's unsaved "
        // More.". The new chapter takes number 2 and pushes the old second chapter to 3. The
        // editor then switches to the new, empty chapter.
        shadowOf(detail).clickMenuItem(R.id.action_new_chapter);
        settle();

        assertTrue(toastShown(app.getString(R.string.new_chapter_created)));
        assertEquals("First. More.", db.getChapter(first).getScript());
        assertEquals(3, db.getChapter(second).number);
        ArrayList<Chapter> chapters = db.getChapters(bookId);
        Chapter added = chapters.get(1);
        assertEquals(2, added.number);
        assertEquals(detail.getChapterId(), added.chapterId);
        assertEquals("", editor(detail).getText().toString());
        assertEquals("Chapter 2", detail.getSupportActionBar().getSubtitle());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void aNewChapterFollowsTheOnePickedInTheTabletList() throws Exception
    {
        int bookId = newBook("Paned Tale");
        int first = newChapter(bookId, "First.");
        int second = newChapter(bookId, "Second.");
        Intent intent = new Intent(app, ActivityChapterDetail.class).putExtra("chapter_id", first).putExtra("book_id", bookId);
        ActivityChapterDetail detail = Robolectric.buildActivity(ActivityChapterDetail.class, intent).setup().visible().get();
        ListView list = findFirst(detail.findViewById(R.id.chapter_list_container), ListView.class);
        // Clicking position 1 with id 1 picks the second chapter. So the new chapter must land at
        // index 2, after it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();

        shadowOf(detail).clickMenuItem(R.id.action_new_chapter);
        settle();

        ArrayList<Chapter> chapters = db.getChapters(bookId);
        assertEquals(3, chapters.size());
        assertEquals(second, chapters.get(1).chapterId);
        assertEquals(detail.getChapterId(), chapters.get(2).chapterId);
    }

    @Test
    public void insertANameFromTheDrawer() throws Exception
    {
        int bookId = newBook("Two Sisters");
        // Ann has a surname and Bea has an empty one. The assertions show Ann is offered as a
        // choice of forms and Bea is inserted at once.
        int ann = newName(bookId, "Ann", "Smith");
        int bea = newName(bookId, "Bea", "");
        int chapterId = newChapter(bookId, "walked.");
        ActivityChapterDetail detail = openChapter("Two Sisters", 0).get();
        LinedEditText editor = editor(detail);
        DrawerLayout drawer = (DrawerLayout) detail.findViewById(R.id.drawer_layout);
        ListView names = (ListView) detail.findViewById(R.id.left_drawer);

        editor.setSelection(0);
        drawer.openDrawer(Gravity.START, false);
        // Positions 1 and 2 of the drawer list are Ann and Bea here. Picking dialog item 1 inserts
        // the first name followed by a space, giving "Ann walked.".
        clickItem(names, 1);
        pickDialogItem(1);
        assertEquals("Ann walked.", editor.getText().toString());
        drawer.closeDrawer(Gravity.START, false); // the closing slide, which runs on a device

        editor.setSelection(editor.length());
        drawer.openDrawer(Gravity.START, false);
        clickItem(names, 2);
        assertEquals("one form only: no choice", "Ann walked.Bea ", editor.getText().toString());

        shadowOf(detail).clickMenuItem(R.id.action_save);
        // Each inserted name is stored as a tag holding the name's id and the PART1 form, and
        // keeps its trailing space.
        assertEquals("[@" + ann + "|PART1] walked.[@" + bea + "|PART1] ", db.getChapter(chapterId).getScript());
        assertEquals("read back as inserted", "Ann walked.Bea ", editor(openChapter("Two Sisters", 0).get()).getText().toString());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void insertANameFromTheCommonNameButtons() throws Exception
    {
        int bookId = newBook("Busy Town");
        int tom = newName(bookId, "Tom", "Reed");
        // Tom appears twice in the first chapter. The test then expects him on the first
        // common-name button while the second chapter, opened at position 1, is edited.
        newChapter(bookId, "[@" + tom + "|PART1] ran. [@" + tom + "|PART1] hid.");
        int chapterId = newChapter(bookId, "Then  left.");
        ActivityChapterDetail detail = openChapter("Busy Town", 1).get();
        // The common-name buttons only exist after the main looper runs, hence the short idle
        // before reading them.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.ll_common_names);
        assertEquals("Tom", ((Button) buttons.getChildAt(0)).getText().toString());

        // In "Then  left." offset 5 falls between the two spaces. The button inserts the tag plus
        // a space there, so the stored script has two spaces after the tag.
        editor(detail).setSelection(5);
        buttons.getChildAt(0).performClick();
        shadowOf(detail).clickMenuItem(R.id.action_save);

        assertEquals("Then [@" + tom + "|PART1]  left.", db.getChapter(chapterId).getScript());
    }

    @Test
    @Config(qualifiers = "+land")
    public void inLandscapeTheCommonNameButtonsStandInAColumn() throws Exception
    {
        int bookId = newBook("Tall Town");
        int tom = newName(bookId, "Tom", "Reed");
        newChapter(bookId, "[@" + tom + "|PART1] ran. [@" + tom + "|PART1] hid.");
        ActivityChapterDetail detail = openChapter("Tall Town", 0).get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        LinearLayout buttons = (LinearLayout) detail.findViewById(R.id.ll_common_names);

        assertEquals(LinearLayout.VERTICAL, buttons.getOrientation());
        assertEquals("Tom", ((Button) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void tapATagToChangeTheName() throws Exception
    {
        int bookId = newBook("Changing Names");
        int ann = newName(bookId, "Ann", "Smith");
        int bea = newName(bookId, "Bea", "");
        // Shown as "Bea and Ann Smith met.": Bea is offsets 0 to 3 and the FULL form "Ann Smith"
        // is 8 to 17.
        int chapterId = newChapter(bookId, "[@" + bea + "|PART1] and [@" + ann + "|FULL] met.");
        ActivityChapterDetail detail = openChapter("Changing Names", 0).get();
        LinedEditText editor = editor(detail);

        Dialog before = ShadowDialog.getLatestDialog();
        tap(editor, 0, 3);
        // Bea has a single form, so tapping her must open no dialog. The latest dialog stays the
        // very object captured before the tap.
        assertSame("one form only: nothing to choose", before, ShadowDialog.getLatestDialog());

        tap(editor, 8, 17);
        // Item 2 is the surname form. The shown text becomes "Smith" and the stored tag switches
        // from FULL to PART2.
        pickDialogItem(2);
        assertEquals("Bea and Smith met.", editor.getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals("[@" + bea + "|PART1] and [@" + ann + "|PART2] met.", db.getChapter(chapterId).getScript());
    }

    @Test
    public void deletingTheLastLetterOfATagRemovesTheWholeName() throws Exception
    {
        int bookId = newBook("Lost Name");
        int ann = newName(bookId, "Ann", "Smith");
        // Shown as "Hi Ann Smith!". The name covers offsets 3 to 12, so 11 to 12 is its last
        // letter.
        int chapterId = newChapter(bookId, "Hi [@" + ann + "|FULL]!");
        ActivityChapterDetail detail = openChapter("Lost Name", 0).get();
        LinedEditText editor = editor(detail);

        // Deleting that one letter must remove the whole name from the text and its tag from the
        // stored script.
        editor.getText().delete(11, 12);
        assertEquals("Hi !", editor.getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals("Hi !", db.getChapter(chapterId).getScript());
    }

    @Test
    public void wordCountAndShare() throws Exception
    {
        newChapter(newBook("Counted Words"), "One two, three.");
        ActivityChapterDetail detail = openChapter("Counted Words", 0).get();

        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the subtitle, two CRLF pairs, then the chapter text.
        assertEquals("Chapter 1\r\n\r\nOne two, three.", send.getStringExtra(Intent.EXTRA_TEXT));

        typeAtEnd(editor(detail), " Four");
        // Four words are expected: the three original words plus the typed " Four".
        shadowOf(detail).clickMenuItem(R.id.action_word_count);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(String.format(app.getString(R.string.word_count_is), 4)));
    }

    @Test
    public void immersiveModeHidesTheActionBarUntilBack() throws Exception
    {
        newChapter(newBook("Full Screen"), "Quiet.");
        ActivityChapterDetail detail = openChapter("Full Screen", 0).get();

        shadowOf(detail).clickMenuItem(R.id.action_immersive);
        assertFalse(detail.getSupportActionBar().isShowing());
        assertTrue(toastShown(app.getString(R.string.immersive_mode_started)));

        detail.onBackPressed();
        // One second of idling lets the action bar come back after the first back press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(detail.getSupportActionBar().isShowing());
        assertFalse("the first back only shows the bar", detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void scrollButtonsOnALongChapter() throws Exception
    {
        StringBuilder text = new StringBuilder();
        // Sixty lines make the chapter longer than the editor. The one-line chapter of the second
        // book cannot scroll.
        for (int i = 1; i <= 60; i++)
            text.append("Line ").append(i).append(".\n");
        newChapter(newBook("Long Road"), text.toString());
        newChapter(newBook("Short Walk"), "One line.");

        ActivityChapterDetail shortOne = openChapter("Short Walk", 0).get();
        // A 1-pixel scroll on the short chapter must leave both scroll buttons hidden.
        editor(shortOne).scrollTo(0, 1);
        assertEquals(View.INVISIBLE, shortOne.findViewById(R.id.btnScrollToTop).getVisibility());
        assertEquals(View.INVISIBLE, shortOne.findViewById(R.id.btnScrollToBottom).getVisibility());

        ActivityChapterDetail detail = openChapter("Long Road", 0).get();
        LinedEditText editor = editor(detail);
        View top = detail.findViewById(R.id.btnScrollToTop);
        View bottom = detail.findViewById(R.id.btnScrollToBottom);
        // Scrolling 20 line heights shows both buttons. After six idle seconds they have faded to
        // invisible.
        editor.scrollTo(0, editor.getLineHeight() * 20);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("faded out", View.INVISIBLE, top.getVisibility());
        assertEquals("faded out", View.INVISIBLE, bottom.getVisibility());

        // performClick still reaches the invisible buttons. Bottom puts the cursor at the text end
        // and top puts it at 0.
        bottom.performClick();
        assertEquals(editor.length(), editor.getSelectionStart());
        top.performClick();
        assertEquals(0, editor.getSelectionStart());
    }

    // helpers

    private static LinedEditText editor(Activity detail)
    {
        // The editor is found by its view id and cast, so the layout must hold a LinedEditText
        // under that id.
        return (LinedEditText) detail.findViewById(R.id.chapter_detail);
    }

    /** Types at the cursor, replacing any selected text, as the keyboard does. */
    private static void type(LinedEditText editor, String text)
    {
        // With an empty selection, start equals end and the replace is a plain insert at the
        // cursor.
        editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), text);
    }

    private static void typeAtEnd(LinedEditText editor, String text)
    {
        // The cursor moves to the end first, so type always appends.
        editor.setSelection(editor.length());
        type(editor, text);
    }

    /** Long-presses a style button and picks the remove-formatting item of its context menu. */
    private static void removeFormatting(Activity detail, int buttonId) throws Exception
    {
        // The long press must open the context menu as the latest dialog, and item 0 of its list
        // is taken as the remove item.
        detail.findViewById(buttonId).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(menu.getListView(), 0);
    }

    /** Taps the first line of the editor where its layout finds an offset in [from, to). */
    private static void tap(LinedEditText editor, int from, int to) throws Exception
    {
        Layout layout = editor.getLayout();
        int x = 0;
        // getOffsetForHorizontal gives the offset nearest a horizontal position on the line. The
        // loop stops at the first pixel whose offset is in the range.
        while (x < editor.getWidth() && !(layout.getOffsetForHorizontal(0, x) >= from && layout.getOffsetForHorizontal(0, x) < to))
            x++;
        x += editor.getTotalPaddingLeft();
        float y = layout.getLineTop(0) + editor.getTotalPaddingTop() + 2;
        // A down event at time 0 and an up event at time 10 at the same point make a short tap.
        // settle then lets any dialog the tap opens appear.
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static String span(Editable text, StyleSpan[] spans, int style)
    {
        // Returns the text under the first span with the given style, or null if none has it.
        for (StyleSpan s : spans)
            if (s.getStyle() == style)
                return text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString();
        return null;
    }
}
