/*
 * Runs the screen for editing one chapter of a book: it reads the chapter and book ids from the
 * launching intent, loads the chapter, the book's names and the book's notes from the database,
 * and puts a detail fragment into the chapter container, plus a chapter list fragment when the
 * layout has room for one. The left drawer lists the book's names under an "add name" header
 * button, and the right drawer shows the notes. Menu actions, the back key and selections from the
 * chapter list all act on whichever detail fragment is in the container, and save its text when it
 * reports changes. A handler posts a periodic task while the activity is resumed and removes it
 * when paused. Subclasses must call setupData after setting their layout and supply the play,
 * history, audio tools and name-added hooks.
 */
package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.DrawerListAdapter;
import com.torleren.bookwriter.fragments.ActionListener;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

/**
 * Base activity showing the detail of a single chapter, with a drawer
 * listing the book's names and a drawer showing the book's notes.
 */
public abstract class ActivityChapterDetailBase extends AppCompatActivity implements ActionListener {
    private TextView notesView;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; onResume
     * posts the periodic task here and onPause removes it.
     */
    Handler handler = new Handler();
    DrawerLayout drawerLayout;
    ListView drawerList;
    /**
     * Both ids come from the launching intent and are -1 when the extra is missing; chapterId
     * changes later when another chapter is loaded or a new one is created.
     */
    private int chapterId;
    private int bookId;
    Chapter chapter;
    /**
     * Raw list of Name objects for the current book; it stays null when the chapter could not be
     * loaded, which clears the drawer adapter.
     */
    ArrayList names;

    /**
     * Holds a reference to this activity and is posted by onResume and removed in onPause, so it
     * only runs while the activity is in the foreground.
     */
    private Runnable autoSaveTask = new PeriodicRefreshTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any layout is inflated, or the
        // views would be built with the default theme.
        setTheme(MyApplication.getThemeRes(this));
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called after the subclass has set a layout holding the drawer, list, notes and
     * container views; without them findViewById returns null and the resulting exception is
     * logged, leaving the screen half set up.
     */
    protected final void setupData(Bundle savedInstanceState) {
        try {
            // standard initialization stuff
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            drawerList = (ListView)findViewById(R.id.left_drawer);
            notesView = (TextView)findViewById(R.id.txt_notes);

            drawerLayout.setDrawerListener(new DrawerStateListener(this));

            // A missing extra gives -1, which makes getChapter presumably find nothing, so names
            // and notes are left unset.
            chapterId = getIntent().getIntExtra("chapter_id", -1);
            bookId = getIntent().getIntExtra("book_id", -1);

            BookDatabaseHelper db = BookDatabaseHelper.getInstance(this);
            chapter = db.getChapter(chapterId);
            // Names and notes are loaded by the chapter's own bookId, not by the bookId extra, so
            // they match the chapter even if the extras disagree.
            if (chapter != null) {
                names = db.getNames(chapter.bookId);
                Book book = db.getBook(chapter.bookId);
                if (book != null)
                    notesView.setText(book.notes);
            }

            // Called even when the chapter is null, so the drawer still gets its header button and
            // an empty adapter.
            refreshNames();

            // savedInstanceState is non-null when there is fragment state
            // saved from previous configurations of this activity
            // (e.g. when rotating the screen from portrait to landscape).
            // In this case, the fragment will automatically be re-added
            // to its container so we don't need to manually add it.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putInt("chapter_id", chapterId);
                ChapterDetailFragment fragment = new ChapterDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.chapter_detail_container, fragment)
                        .commit();

                // The chapter list container only exists in two-pane layouts.
                boolean mTwoPane = (findViewById(R.id.chapter_list_container) != null);
                // When the chapter list container is present, the list fragment is given the
                // bookId from the intent; it is added only on a fresh start, like the detail
                // fragment.
                if(mTwoPane) {
                    Bundle arguments2 = new Bundle();
                    arguments2.putInt("book_id", bookId);
                    FragmentChapterList fragment2 = new FragmentChapterList();
                    fragment2.setArguments(arguments2);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.chapter_list_container, fragment2)
                            .commit();
                }

            }

            // In a dark theme the right drawer and its notes text are recoloured by hand, since
            // their colours come from the layout rather than the theme.
            if (!MyApplication.isLightTheme(this)) {
                View drawerContainer = findViewById(R.id.right_drawer);
                drawerContainer.setBackgroundColor(getResources().getColor(R.color.DarkSlightlyTransparent));
                ((TextView)findViewById(R.id.TitleNotes)).setTextColor(getResources().getColor(R.color.TextLight));
                ((TextView)findViewById(R.id.txt_notes)).setTextColor(getResources().getColor(R.color.TextLight));
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.setupData", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending periodic task from running while the activity is in the background;
        // onResume schedules it again.
        handler.removeCallbacks(autoSaveTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auto-save setting is multiplied by 60000 to turn minutes into milliseconds, so a
        // setting of 5 gives 300000 ms, five minutes after each resume.
        int interval = MyApplication.getAutoSaveFrequency(this) * 60000;
        handler.postDelayed(autoSaveTask, interval);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_chapter_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int id = item.getItemId();

            // Up saves only if the fragment reports changes, then closes the activity.
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                saveChapter();

                finish();

                return true;
            } else if (id == R.id.action_cancel) {
                // non-saved changes will be lost
                ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.chapter_detail_container);
                if (fragment != null) {
                    fragment.clearChanged();
                }
                finish();
                return true;
            } else if (id == R.id.action_new_chapter) {
                try {
                    // Without a loaded chapter there is no book id or position to insert at, so
                    // the action does nothing but is still reported as handled.
                    if (chapter == null)
                        return true;

                    BookDatabaseHelper db = BookDatabaseHelper.getInstance(this);
                    // The new chapter is inserted right after the current one, so a current
                    // chapter number of 4 puts the new chapter at number 5.
                    db.insertChapterAt(chapter.bookId, chapter.number + 1);

                    // now save current chapter
                    ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                            .findFragmentById(R.id.chapter_detail_container);
                    // The current text is saved after the insert and before the switch, so the
                    // edits are written to the old chapter id before the fragment is replaced.
                    fragment.saveChapter(this);

                    // The new chapter is taken to be the one with the highest id in the book: with
                    // ids 3, 7 and 12 the loop ends with chapter and chapterId set to 12.
                    int maxId = -1;
                    ArrayList<Chapter> chapters = db.getChapters(chapter.bookId);
                    for(Chapter aChapter : chapters) {
                        if (aChapter.chapterId>maxId) {
                            maxId = aChapter.chapterId;
                            chapter = aChapter;
                            chapterId = chapter.chapterId;
                        }
                    }

                    // The detail fragment is replaced instead of added, so the container holds
                    // only the new chapter's fragment.
                    Bundle arguments = new Bundle();
                    arguments.putInt("chapter_id", chapterId);
                    ChapterDetailFragment detailFragment = new ChapterDetailFragment();
                    detailFragment.setArguments(arguments);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.chapter_detail_container, detailFragment)
                            .commit();

                    Toast.makeText(this, getString(R.string.new_chapter_created), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException ignore) {
                    // Illegal fragment state is ignored.
                } catch (Exception e) {
                    BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.createNewChapterAfterThis", e);
                }
                // Returned even when the insert or the switch failed, so the menu item is always
                // treated as handled.
                return true;
            } else if (id == R.id.action_feedback) {
                Intent intent;
                intent = new Intent(this, ActivityFeedback.class);
                startActivity(intent);
                return true;
            } else if (id == R.id.action_view_history) {
                viewHistory();
                return true;
            } else if (id == R.id.action_play_chapter) {
                playChapter();
                return true;
            } else if (id == R.id.action_immersive) {
                // Hiding the action bar is undone in onBackPressed, where the first back press
                // shows the bar again instead of leaving.
                getSupportActionBar().hide();
                Toast.makeText(this, getString(R.string.immersive_mode_started), Toast.LENGTH_SHORT).show();
                return true;
            } else if (id == R.id.action_audio_tools) {
                openAudioTools();
                return true;
            } else if (id == R.id.action_word_count) {
                // The word count, undo, redo and share branches do not return true, so after their
                // work control reaches the final super.onOptionsItemSelected call.
                ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.chapter_detail_container);
                if (fragment != null) {
                    int wordCount = Chapter.countWords(this, fragment.getText());
                    BookWriterTools.showMessageBox(this, getString(R.string.word_count), String.format(getString(R.string.word_count_is), wordCount));
                }
            } else if (id == R.id.action_save) {
                saveChapter();
                return true;
            } else if (id == R.id.action_undo) {
                ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.chapter_detail_container);
                if (fragment != null) {
                    fragment.undo();
                }
            } else if (id == R.id.action_redo) {
                ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.chapter_detail_container);
                if (fragment != null) {
                    fragment.redo();
                }
            } else if (id == R.id.action_change_chapter_name) {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                final EditText input = (EditText) layoutInflater.inflate(R.layout.edittext, null, false);
                // The dialog starts with the current name, and RenameChapterListener is given the
                // same EditText to read the new name from.
                input.setText(chapter.name);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                BookWriterTools.showMessageBoxForText(this, getString(R.string.rename_chapter), getString(R.string.new_chapter_name), input, new RenameChapterListener(this, input));

                // The selection is set after the dialog is shown and covers the whole old name, so
                // typing replaces it; a null name leaves the cursor as it is.
                if (chapter.name != null)
                    input.setSelection(0, chapter.name.length());
                return true;
            } else if (id == R.id.action_share) {
                try {
                    ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                            .findFragmentById(R.id.chapter_detail_container);
                    if (fragment != null) {
                        // This local chapter is the fragment's own copy and hides the activity's
                        // field, so the shared text is whatever the fragment holds.
                        Chapter chapter = fragment.getChapter();
                        String textToShare = chapter.getDisplayText(this);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        // Add data to the intent, the receiving app will decide
                        // what to do with it.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterListBase.shareBook", e);
                }
            }

        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.onOptionsItemSelected", e);
        }
        // Reached for items with no branch above, for branches that do not return, and after an
        // exception has been logged.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            ActionBar bar = getSupportActionBar();

            // While bar.isShowing() is false, back only calls bar.show() and the activity stays
            // open. Saving and the default back handling happen only when it is true.
            if (!bar.isShowing()) {
                bar.show();
            } else {
                ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.chapter_detail_container);
                if (fragment != null && fragment.hasChanged()) {
                    fragment.saveChapter(this);
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.onBackPressed", e);
            // After a failure the default back handling still runs, so the user is not trapped on
            // the screen.
            super.onBackPressed();
        }
    }

    /**
     * Callback method from {@link ActionListener}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public final void onItemSelected(int id) {
        // Called when another chapter is picked; the switch waits for the user's answer when the
        // current chapter has unsaved changes.
        try {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.chapter_detail_container);
            if (fragment != null && fragment instanceof ChapterDetailFragment) {
                boolean changed = ((ChapterDetailFragment) fragment).hasChanged();
                // With changes, the two dialog listeners receive the fragment, the pending action
                // and the picked id so they can save or discard and then load that chapter;
                // without changes the chapter loads at once.
                if (changed) {
                    ChapterAction pendingAction = ChapterAction.ShowChapterFragment;
                    try {
                        BookWriterTools.showYesNoDialog(this, "Save Chapter", "Do you want to save the current Chapter?", false, new SaveChapterQuestionListener(this, fragment, pendingAction, id), new SaveChapterDialogListener(this, pendingAction, id));
                    } catch (Exception e) {
                        BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.questionSaveChapter", e);
                    }
                } else {
                    loadChapterDetail(id);
                }
            } else {
                // An empty container or a different fragment type has nothing to save, so the
                // picked chapter is loaded directly.
                loadChapterDetail(id);
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.onChapterSelected", e);
        }
    }

    @Override
    public final void onItemRemoved(int id) {
    }

    @Override
    public final void onCancel() {
        Toast.makeText(this, getString(R.string.chapter_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reflects the chapter now shown, as updated by loadChapterDetail and by the new chapter
     * action.
     */
    public final int getChapterId() {
        return chapterId;
    }

    private void refreshNames() {
        try {
            // The header button is added only when the list has no header yet, so repeated calls
            // after names change do not stack more buttons.
            if (drawerList.getHeaderViewsCount() == 0) {
                LayoutInflater inflater = LayoutInflater.from(this);
                Button b = (Button) inflater.inflate(R.layout.button_tag, drawerList, false);
                b.setText(getString(R.string.add_name));
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                b.setLayoutParams(lp);
                b.setOnClickListener(new SaveButtonListener(this));

                drawerList.addHeaderView(b);
            }

            // A new adapter is built from the current names on each call, so the list shows the
            // latest database state; null names clear it.
            if (names != null) {
                drawerList.setAdapter(new DrawerListAdapter(this, R.layout.lv_drawer_name, names));
            } else
                drawerList.setAdapter(null);
            // The item listener is set again on each refresh together with the adapter.
            drawerList.setOnItemClickListener(new ChapterNameItemClickListener(this));
        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.refreshNames", e);
        }
    }

    public final void addNewName() {
        try {
            // The open chapter is saved first, since onNameAdded may move away from this screen.
            saveChapter();

            BookDatabaseHelper db = BookDatabaseHelper.getInstance(this);
            // The new name gets a fixed group and a placeholder name that the user is expected to
            // edit, with the remaining fields empty.
            db.insertName(chapter.bookId, "Group", getString(R.string.no_name_set), "", "", "", "");

            names = db.getNames(chapter.bookId);

            // The highest nameId in the reloaded list is taken as the new name: with ids 2, 5 and
            // 9 the new name is 9; an empty list leaves -1 and onNameAdded is not called.
            int maxId = -1;
            for(Name name : (ArrayList<Name>)names) {
                if (name.nameId>maxId) {
                    maxId = name.nameId;
                }
            }
            if (maxId != -1)
                onNameAdded(maxId);

        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.addNewName", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 1 reloads the names and the drawer, and it does so whatever the result
        // code is.
        if (requestCode == 1) {
            try {
                BookDatabaseHelper db = BookDatabaseHelper.getInstance(this);
                names = db.getNames(chapter.bookId);
                refreshNames();
            } catch (Exception e) {
                BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.onActivityResult", e);
            }
        }
    }

    /**
     * Called by addNewName with the id of the name just inserted.
     */
    public abstract void onNameAdded(int nameId);

    /**
     * Writes the detail fragment's text only when it reports unsaved changes, so calling this with
     * nothing changed does no database work.
     */
    void saveChapter() {
        ChapterDetailFragment fragment = (ChapterDetailFragment)getSupportFragmentManager()
                .findFragmentById(R.id.chapter_detail_container);
        if (fragment != null && fragment.hasChanged()) {
            fragment.saveChapter(this);
        }
    }

    /**
     * Unlike setupData, the new fragment is given both the chapter id and the book id from the
     * intent.
     */
    final void loadChapterDetail(int id) {
        try {
            // Create a new fragment and add it to the screen, replacing any existing fragment
            Bundle arguments = new Bundle();
            arguments.putInt("chapter_id", id);
            arguments.putInt("book_id", bookId);
            ChapterDetailFragment fragment = new ChapterDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.chapter_detail_container, fragment)
                    .commit();
            // The tracked id and chapter are updated only after the commit, so an
            // IllegalStateException from the transaction leaves them pointing at the previous
            // chapter.
            chapterId = id;
            chapter = BookDatabaseHelper.getInstance(this).getChapter(id);
        } catch (IllegalStateException ignore) {
            // Illegal fragment state is ignored.
        } catch (Exception e) {
            BookWriterTools.logException(ActivityChapterDetailBase.this, "BW.ActivityChapterDetailBase.loadChapterDetail", e);
        }
    }

    /**
     * Hooks for the play, history and audio tools menu items, each implemented by the concrete
     * subclass.
     */
    public abstract void playChapter();

    public abstract void viewHistory();

    public abstract void openAudioTools();
}
