/*
 * Edits one chapter's text in a LinedEditText. onResume loads the chapter whose id came from the
 * fragment arguments, applies the book's typeface, fills the editor, paints the chapter's text
 * spans, and then attaches a new UndoRedoHelper and the text watcher. The shared changed flag is
 * set by refreshText, setChapterName and removeFormatting, and saveChapter clears it after copying
 * the editor into the chapter and writing it through BookDatabaseHelper; onPause saves whenever
 * the flag is set. Small helper classes hold this fragment and use its package-level fields and
 * methods to build name buttons, insert name tags at the remembered selection, swap name variants
 * and show the scroll buttons. The host activity must implement ActionListener, and its onCancel
 * is called after each save.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.tools.TextSpan;
import com.torleren.bookwriter.tools.UndoRedoHelper;
import com.torleren.bookwriter.views.LinedEditText;
import com.torleren.bookwriter.views.MLinearLayout;

import java.util.ArrayList;

/***
 * A fragment representing a single chapter detail screen.
 */
public class ChapterDetailFragment extends Fragment {

    /**
     * Each single newline, '.', '?' or '!' ends a piece, and String.split drops trailing empty
     * pieces. "One. Two?\nThree" gives "One", " Two", "" and "Three", so the pieces keep their
     * leading spaces and runs of marks leave empty entries.
     */
    public static String SENTENCE_SPLIT = "[\n\\.\\?\\!]";

    /**
     * Shared ActionListener whose methods do nothing. callbacks holds it before onAttach and after
     * onDetach, so saveChapter can call onCancel without a null check.
     */
    private static ActionListener NO_OP_CALLBACKS = new NoOpCallbacks();
    /**
     * Cache for getFormatOrdinals, shared by all instances and built on the first call.
     */
    private static int[] formatOrdinals;
    /**
     * Read from the "chapter_id" argument in onCreate and used by onResume for the database
     * lookup; it stays 0 if the key is absent.
     */
    private int chapterId;
    /**
     * Replaced from the database on each onResume, and possibly before that from saved state in
     * onViewCreated; may be null when no chapter is found.
     */
    Chapter chapter;
    LinedEditText editor;
    ImageButton scrollToTopButton;
    ImageButton scrollToBottomButton;
    MLinearLayout nameButtonsLayout;
    /**
     * Posts NameButtonsTask with a delay; it is bound to the thread that constructs the fragment.
     */
    Handler handler = new Handler();
    private String font;
    private ToggleButton boldButton, italicButton, centreButton;
    /**
     * Snapshot taken by rememberSelection and read by insertNameString; it does not follow later
     * cursor moves in the editor.
     */
    private int selectionStart, selectionEnd;
    /**
     * Rebuilt on each onResume, after the previous helper is disconnected.
     */
    private UndoRedoHelper undoHistory;
    boolean changed = false;
    private String KEY_CHANGED = "mChanged";
    private String KEY_CHAPTER = "mChapter";
    /**
     * View whose long-press opened the context menu; onContextItemSelected compares it by identity
     * with the three toggle buttons.
     */
    private View contextMenuView;
    private ActionListener callbacks = NO_OP_CALLBACKS;
    /**
     * One listener object serves every name button that NameButtonsTask creates.
     */
    View.OnClickListener nameClickListener = new NameClickListener(this);
    private TextWatcher textWatcher = new ChapterTextWatcher(this);

    // maps each format style to its case in removeFormatting
    private static int[] getFormatOrdinals() {
        // The array is indexed by FormatStyle.ordinal() and holds 1 for Bold, 2 for Italic and 3
        // for Centre; any other slot stays 0 and falls to the default case. Each slot is set in
        // its own try, so a constant missing at run time raises NoSuchFieldError, which is
        // swallowed, and only that slot stays 0.
        int[] ordinals = formatOrdinals;
        if (ordinals == null) {
            ordinals = new int[FormatStyle.values().length];
            try {
                ordinals[FormatStyle.Bold.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinals[FormatStyle.Centre.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinals[FormatStyle.Italic.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            formatOrdinals = ordinals;
        }
        return ordinals;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the fragment has no arguments, getArguments() returns null; the resulting
            // exception is caught and logged below and chapterId stays 0.
            if (getArguments().containsKey("chapter_id")) {
                chapterId = getArguments().getInt("chapter_id");
            }
            if (savedInstanceState == null) {
                changed = false;
            } else {
                if (savedInstanceState.containsKey((KEY_CHANGED))) {
                    changed = savedInstanceState.getBoolean(KEY_CHANGED);
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(getActivity(), "BW.FragmentChapterDetail.onCreate", e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_chapter_detail, container, false);
        editor = (LinedEditText) rootView.findViewById(R.id.chapter_detail);
        // Text size and ruled lines come from app-wide settings, read once per view creation.
        editor.setTextSize(MyApplication.getEditFontSize(getActivity()));
        editor.setShowLines(MyApplication.isShowLines(getActivity()));
        editor.setOnTouchListener(new SpanTouchListener(this));
        editor.setOnChangedListener(new RefreshDetailListener(this));
        editor.setOnScrollChangedListener(new DetailUpdateListener(this));

        scrollToTopButton = (ImageButton) rootView.findViewById(R.id.btnScrollToTop);
        scrollToBottomButton = (ImageButton) rootView.findViewById(R.id.btnScrollToBottom);
        scrollToTopButton.setOnClickListener(new ScrollToStartClickListener(this));
        scrollToBottomButton.setOnClickListener(new ScrollToEndClickListener(this));

        nameButtonsLayout = (MLinearLayout) rootView.findViewById(R.id.ll_common_names);
        nameButtonsLayout.setOnSizeChangedListener(new DetailSizeListener(this));
        boldButton = (ToggleButton) rootView.findViewById(R.id.btnBold);
        italicButton = (ToggleButton) rootView.findViewById(R.id.btnItalic);
        centreButton = (ToggleButton) rootView.findViewById(R.id.btnCentre);
        // The buttons get their icons only while the fragment is attached, because the ImageSpans
        // need the activity as context.
        if (isAdded() && !isDetached()) {
            Activity activity = getActivity();
            ImageSpan isb = null;
            // The default icon set or its dark variant is chosen the same way for each of the
            // three buttons.
            if (MyApplication.useDefaultIcons(activity)) {
                isb = new ImageSpan(getActivity(), R.drawable.ic_bold);
            } else {
                isb = new ImageSpan(getActivity(), R.drawable.ic_bold_dark);
            }
            // An ImageSpan over the one-character placeholder "X" makes the button draw the icon
            // instead of text. The same spannable is used for the on, off and current text, so
            // toggling does not change how the button looks.
            SpannableString sb = new SpannableString("X");
            sb.setSpan(isb, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            boldButton.setText(sb);
            boldButton.setTextOn(sb);
            boldButton.setTextOff(sb);
            ImageSpan isi = null;
            if (MyApplication.useDefaultIcons(activity)) {
                isi = new ImageSpan(getActivity(), R.drawable.ic_italic);
            } else {
                isi = new ImageSpan(getActivity(), R.drawable.ic_italic_dark);
            }
            SpannableString si = new SpannableString("X");
            si.setSpan(isi, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            italicButton.setText(si);
            italicButton.setTextOn(si);
            italicButton.setTextOff(si);
            ImageSpan isc = null;
            if (MyApplication.useDefaultIcons(activity)) {
                isc = new ImageSpan(getActivity(), R.drawable.ic_centre_align);
            } else {
                isc = new ImageSpan(getActivity(), R.drawable.ic_centre_align_dark);
            }
            SpannableString sc = new SpannableString("X");
            sc.setSpan(isc, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            centreButton.setText(sc);
            centreButton.setTextOn(sc);
            centreButton.setTextOff(sc);
        }
        // The editor is handed the toggles so it can use them for bold, italic and centre.
        editor.setBoldToggleButton(boldButton);
        editor.setItalicsToggleButton(italicButton);
        editor.setCentreToggleButton(centreButton);
        // Registers this fragment to build the long-press context menu for each toggle, which
        // leads to onCreateContextMenu and then removeFormatting.
        boldButton.setOnCreateContextMenuListener(this);
        italicButton.setOnCreateContextMenuListener(this);
        centreButton.setOnCreateContextMenuListener(this);

        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onResume later reassigns chapter from the database, so this restored copy is used only
        // by calls made before that.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CHAPTER)) {
                // Restores the chapter serialized by onSaveInstanceState(), including the edits
                // synced from the editor there.
                chapter = (Chapter) savedInstanceState.getSerializable(KEY_CHAPTER);
            }
        }
    }

    @Override
    public final void onPause() {
        Activity activity = null;
        try {
            // Saves through the activity context and only when the changed flag is set; an
            // exception is logged and the pause goes on.
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                if (changed) {
                    saveChapter(activity);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onPause", ex);
        }
        // Exceptions are caught above, so super.onPause() is always reached.
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                BookDatabaseHelper db = BookDatabaseHelper.getInstance(getActivity());
                // The watcher is removed and the old undo helper disconnected before setText, so
                // loading the chapter is not passed to textWatcher or recorded in the previous
                // history.
                editor.removeTextChangedListener(textWatcher);
                if (undoHistory != null) {
                    undoHistory.disconnect();
                }
                // If no chapter has this id, the editor keeps its old text, but a new undo helper
                // is still created and the watcher is reattached.
                chapter = db.getChapter(chapterId);
                if (chapter != null) {
                    Book book = db.getBook(chapter.bookId);
                    if (book != null) {
                        // When the book is not found, font keeps whatever value an earlier load
                        // left in it.
                        font = book.font;
                    }
                    // set typeface
                    try {
                        if (font != null) {
                            Typeface tf = BookWriterTools.getTypeface(getActivity(), font);
                            if (tf != null) {
                                editor.setTypeface(tf);
                            }
                        }
                    } catch (Exception ex) {
                        BookWriterTools.logException(null, "BW.FragmentChapterDetail.onResume2", ex);
                    }
                    // The text is set first and the spans are applied to the editor's own Editable
                    // afterwards, so the spans land on the text that is displayed.
                    editor.setText(chapter.getText(getActivity()));
                    Editable text = editor.getText();
                    BookWriterTools.applyTextSpans(getActivity(), chapter, text);
                    // setText went through the editor's change listener; the loaded text is saved.
                    changed = false;
                    Book book2 = db.getBook(chapter.bookId);
                    getActivity().setTitle(book2.name);
                    // The cast assumes the host is an AppCompatActivity. The subtitle is set only
                    // when an action bar exists.
                    if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(chapter.getTitle());
                    }
                }
                // Created after the load and before textWatcher is reattached, so both start from
                // the loaded text.
                undoHistory = new UndoRedoHelper(editor);
                editor.addTextChangedListener(textWatcher);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onResume", ex);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the editor into the chapter before it is serialized, so unsaved edits reach the
        // bundle; a null chapter is stored as null.
        if (chapter != null) {
            chapter.setScriptFromEditor(getActivity(), editor);
        }
        outState.putBoolean(KEY_CHANGED, changed);
        outState.putSerializable(KEY_CHAPTER, chapter);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with IllegalStateException when the host activity does not implement
        // ActionListener.
        if (!(activity instanceof ActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ActionListener) activity;
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    public final Chapter getChapter() {
        return chapter;
    }

    /**
     * Requires onCreateView to have run; before that, editor is null.
     */
    public final String getText() {
        return editor.getText().toString();
    }

    /**
     * Returns null when getView() or editor is null. The chapter is synced from the editor first so
     * the split covers unsaved text.
     */
    public final String[] getSentences(Context context) {
        if ((getView() == null) || (editor == null)) {
            return null;
        }
        chapter.setScriptFromEditor(getActivity(), editor);
        String text = chapter.getDisplayText(context);
        // Splits on SENTENCE_SPLIT, so the result can hold empty strings and pieces with leading
        // spaces.
        return text.split(SENTENCE_SPLIT);
    }


    public final void clearChanged() {
        changed = false;
    }

    public final boolean hasChanged() {
        return changed;
    }

    // Any edit or style change in the editor leaves the chapter to be saved.
    void refreshText() {
        changed = true;
    }

    public final void saveChapter(Context context) {
        try {
            BookDatabaseHelper db = BookDatabaseHelper.getInstance(context);
            // Nothing is written until the view and a chapter exist.
            if (editor != null && editor.getText() != null) {
                if (chapter != null) {
                    // Order matters: sync from the editor, write to the database, mark the chapter
                    // saved, clear the flag, then notify the host. If the database write throws,
                    // the flag stays true, so the next onPause tries again.
                    chapter.setScriptFromEditor(context, editor);
                    db.saveChapter(chapter);
                    chapter.markSaved();
                    changed = false;
                    callbacks.onCancel();
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(context, "BW.FragmentChapterDetail.saveChapter", ex);
        }
    }

    /**
     * Insert name into the editor.
     *
     * @param nameId   the id of the name
     * @param type     first part of the name tag
     * @param nameText second part of the name tag
     * @param label    the text to insert
     */
    public final void insertName(int nameId, String type, String nameText, String label) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Builds a tag of the form "[@A|B]" from type A and nameText B. The insert goes at
                // the selection that rememberSelection last stored.
                String nameTag = "[@" + type + "|" + nameText + "]";
                insertNameString(nameId, nameTag, label);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.insertName", ex);
        }
    }

    void insertNameString(int nameId, String argValue, String value) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                String nameTag = argValue;
                // Normalizes the stored selection: a backward selection of 8 to 3 becomes start 3
                // and end 8, and -1 (no selection) is clamped to 0.
                int start = Math.max(Math.min(selectionStart, selectionEnd), 0);
                int end = Math.max(Math.max(selectionStart, selectionEnd), 0);
                // insert at the cursor position, replacing highlighted text
                // (if any), followed by a space
                if (start != end) {
                    // Replaces the selected range with the label plus a space; the source range 0
                    // to value.length()+1 covers that whole string. The editor is then reset with
                    // the edited Editable.
                    Editable replace = editor.getText()
                            .replace(
                                    Math.min(start, end),
                                    Math.max(start, end),
                                    value + " ", 0, value.length() + 1);
                    editor.setText(replace);
                } else {
                    editor.getText().insert(start, value + " ");
                }
                // add a textspan to the new text
                Spannable text = editor.getText();
                // The span covers only the label, not the trailing space.
                TextSpan span = new TextSpan(
                        getActivity(), nameId, value, nameTag);
                // Inserting "Anna" at 3 gives a span from 3 to 7 and a space at 7, and the cursor
                // then goes to 3+1+4 = 8, just past the space.
                text.setSpan(span, start, start + value.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // repaint spans
                chapter.setScriptFromEditor(getActivity(), editor);
                // The chapter is synced from the editor first, so the repaint covers the new tag.
                BookWriterTools.applyTextSpans(getActivity(), chapter, text);
                // move cursor and bring into view
                editor.setSelection(start + 1 + value.length());
                editor.requestFocus();
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.insertNameString", ex);
        }
    }

    /**
     * NameClickListener calls this right before insertNameString, so the insert goes where the
     * cursor was at the moment of the click.
     */
    public final void rememberSelection() {
        selectionStart = editor.getSelectionStart();
        selectionEnd = editor.getSelectionEnd();
    }

    void buildNameButtons(int width, int height) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Runs the button build 50 ms later on the handler's thread. NameButtonsTask
                // checks again that the fragment is still attached.
                handler.postDelayed(new NameButtonsTask(this, width, height), 50L);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.buildNameButtons", ex);
        }
    }

    public final int getChapterId() {
        // Returns -1 when no chapter is loaded, unlike the chapterId field, which defaults to 0.
        return chapter != null ? chapter.chapterId : -1;
    }

    public final void setChapterName(String newName) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Only the in-memory chapter and the flag change; the new name reaches the
                // database at the next saveChapter, and the action bar subtitle is not updated
                // here.
                chapter.name = newName;
                changed = true;
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.changeChapterName", ex);
        }
    }

    public final String getChapterName() {
        return chapter != null ? chapter.getTitle() : null;
    }

    public final void undo() {
        // undoHistory is created in onResume(); undo and redo before that throw
        // NullPointerException.
        undoHistory.undo();
    }

    public final void redo() {
        undoHistory.redo();
    }

    /**
     * Show scroll buttons if chapter is too long
     */
    void showScrollButtons() {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // runOnUiThread runs the task at once when already on the UI thread, and otherwise
                // posts it, so callers on any thread can use this method.
                activity.runOnUiThread(new ScrollButtonsTask(this));
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.showScrollButtons", ex);
        }
    }

    static void fadeOutView(Context context, View view) {
        try {
            // AlphaAnimation(1, 0) with a 3000 ms start offset and a 2000 ms duration leaves the
            // button fully shown for 3 s and then fades it over 2 s.
            Animation fadeOut = new AlphaAnimation(1, 0); // to change visibility
            // from
            // visible to
            // invisible
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setStartOffset(3000);
            fadeOut.setDuration(2000);

            // false means each child animation keeps its own interpolator. FadeOutListener gets
            // the view so it can act when the fade ends.
            AnimationSet animin = new AnimationSet(false);
            animin.addAnimation(fadeOut);
            animin.setAnimationListener(new FadeOutListener(
                    view));
            view.setAnimation(animin);
        } catch (Exception ex) {
            BookWriterTools.logException(context, "BW.FragmentChapterDetail.fadeOutView", ex);
        }
    }

    /**
     * Let the user pick another form of the name under the given span.
     */
    void showNameChoices(TextSpan span) {
        try {
            if (isAdded() && !isDetached()) {
                FragmentActivity activity = getActivity();
                // span.index is used as the id of the name in the database.
                Name name = BookDatabaseHelper.getInstance(activity).getName(span.index);
                ArrayList list = name.getNameVariants();
                // The choice dialog opens only when the name has more than one variant; with one
                // or none, the tap does nothing.
                if (list.size() > 1) {
                    String[] names = BookWriterTools.toStringArray(list.toArray());
                    String title = getString(R.string.choose_name_title);
                    getString(R.string.choose_name_part);
                    BookWriterTools.showMessageBoxWithList(activity, title, names,
                            new NameChoiceListener(this, name, names, span));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            getActivity().getMenuInflater().inflate(R.menu.context_remove_formatting,
                    menu);
            // Remembered so onContextItemSelected knows which toggle's format to strip.
            contextMenuView = v;
        } catch (Exception ex) {
            BookWriterTools.logException(getActivity(), "BW.FragmentChapterDetail.onCreateContextMenu", ex);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Only the remove-formatting item is handled here; other items fall through to
                // super.onContextItemSelected(item).
                switch (item.getItemId()) {
                    case R.id.action_remove_formatting:
                        // If the menu came from some other view, nothing is removed but the item
                        // is still reported as handled.
                        if (contextMenuView == boldButton) {
                            removeFormatting(FormatStyle.Bold);
                        } else if (contextMenuView == italicButton) {
                            removeFormatting(FormatStyle.Italic);
                        } else if (contextMenuView == centreButton) {
                            removeFormatting(FormatStyle.Centre);
                        }
                        return true;
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onContextItemSelected", ex);
        }
        return super.onContextItemSelected(item);
    }

    private void removeFormatting(FormatStyle format) {
        Activity activity = null;
        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                Spannable text = editor.getText();
                // Strips the style from the whole text, not just the selection.
                if ((format == FormatStyle.Bold)
                        || (format == FormatStyle.Italic)) {
                    // remove the bold/italic span(s) with this style
                    StyleSpan[] spanArray = text.getSpans(0, text.length(), StyleSpan.class);
                    for (StyleSpan span : spanArray) {
                        // getFormatOrdinals maps Bold to 1 and Italic to 2. The bit test means a
                        // BOLD_ITALIC span matches both, so clearing bold also drops its italic.
                        switch (getFormatOrdinals()[format.ordinal()]) {
                            case 1:
                                if ((span.getStyle() & Typeface.BOLD) != 0) {
                                    text.removeSpan(span);
                                    // The flag is set only when a span is actually removed, so
                                    // text without this style is not marked for saving.
                                    changed = true;
                                }
                                break;
                            case 2:
                                if ((span.getStyle() & Typeface.ITALIC) != 0) {
                                    text.removeSpan(span);
                                    changed = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Every AlignmentSpan.Standard is removed, whatever its alignment.
                    if (format == FormatStyle.Centre) {
                        AlignmentSpan.Standard[] spanArray = text
                                .getSpans(0, text.length(), AlignmentSpan.Standard.class);
                        for (AlignmentSpan.Standard span : spanArray) {
                            text.removeSpan(span);
                            changed = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onContextItemSelected", ex);
        }
    }
}
