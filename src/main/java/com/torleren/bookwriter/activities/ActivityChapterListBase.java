/*
 * Hosts one book's chapters, names, book details, plotlines and notes in one of two layouts.
 * setupPanes picks the layout once: a five-tab ViewPager when the content view has a pager,
 * otherwise a fixed three-pane screen. In the three-pane screen, picking a chapter or name hides
 * the side panes and fills the detail container, first offering to save when the open detail
 * reports changes; returnToTopLevel restores the panes and, from the top level, closes the book,
 * starting a collaboration sync first when the book has updates. The mode field decides which
 * options menu is inflated, and switchViews invalidates the menu after every mode change.
 * Subclasses set the content view, call setupPanes and implement the abstract navigation, playback
 * and reload methods; package-level static helpers let other classes add chapters or names, save
 * the open detail and reload names.
 */
package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.DrawerListAdapter;
import com.torleren.bookwriter.fragments.ActionListener;
import com.torleren.bookwriter.fragments.BookDetailsFragment;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.fragments.FragmentNameList;
import com.torleren.bookwriter.fragments.NameCallbacks;
import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.fragments.NotesFragment;
import com.torleren.bookwriter.fragments.PlotlineOverviewFragment;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.TextResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActionListener and NameCallbacks so the list fragments can report chapter and name
 * selection, saving and removal back here. Each callback then chooses between swapping the
 * three-pane detail and calling the subclass's openChapter or openName.
 */
public abstract class ActivityChapterListBase extends AppCompatActivity implements ActionListener, NameCallbacks {

    /**
     * Id of the open book, read from the launching intent's "book_id" extra in setupPanes, or -1
     * when the extra is absent. Every database lookup and every fragment argument in this class
     * uses it unchanged.
     */
    protected int bookId;
    /**
     * The adapter and the pager are set only in the tabbed layout and stay null in the three-pane
     * layout, so code that touches them checks threePane first.
     */
    ChapterSectionsAdapter pagerAdapter;
    ViewPager pager;
    /**
     * The drawer views exist only in the three-pane layout and are looked up in setupPanes. The
     * drawer is locked closed at the top level and unlocked while a detail fragment is shown.
     */
    DrawerLayout drawerLayout;
    ListView leftDrawer;
    /**
     * Raw list returned by getNames for the current book. Each refreshNames call replaces it and
     * hands it to a new drawer adapter.
     */
    ArrayList names;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, which is the main thread. Used only to schedule autoSaveTask.
     */
    Handler handler = new Handler();
    /**
     * Chapter id to reopen when leaving the name detail, set by addNewName when returnToChapter is
     * true; -1 means nothing is pending. returnToTopLevel reads it first, loads that chapter and
     * resets it to -1.
     */
    int pendingNameIndex = -1;

    private TextView detailTitle;
    /**
     * Detail shown in the three-pane layout, set by loadNameDetail, loadChapterDetail and
     * returnToTopLevel. onCreateOptionsMenu reads it to pick the menu, and returnToTopLevel reads
     * it to choose between restoring the panes and closing the book.
     */
    private ChapterListLevel mode = ChapterListLevel.TopLevel;
    /**
     * True only when setupPanes found no pager view, and never reset afterwards, so the layout
     * choice holds for the life of the activity.
     */
    private boolean threePane;
    /**
     * onResume posts this after the autosave interval and onPause removes it, so it is never
     * pending while the activity is paused.
     */
    private Runnable autoSaveTask = new ChapterListRefresher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in force when the window and
        // the first views are created; set later, those views would keep the manifest theme.
        int theme = MyApplication.getThemeRes(this);
        setTheme(theme);

        super.onCreate(savedInstanceState);
    }


    /**
     * Must be called by the subclass after setContentView, because it branches on whether
     * findViewById finds R.id.pager. The outer try logs any failure, including a missing support
     * action bar, so a failure leaves the screen partly set up instead of crashing the activity.
     */
    protected final void setupPanes(Bundle savedInstanceState) {

        try {
            final ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);

            // -1 stands for no book and is passed on as it is to the fragments and the database
            // calls below.
            bookId = getIntent().getIntExtra("book_id", -1);

            if (findViewById(R.id.pager) != null) {
                // The pager view is where the tabs panes will be displayed. This
                // can be used in a phone activity
                pagerAdapter = new ChapterSectionsAdapter(this, getSupportFragmentManager());

                pager = (ViewPager) findViewById(R.id.pager);
                pager.setAdapter(pagerAdapter);
                // The page change listener and the tab listener created below both receive this
                // activity, which is how tab selection and the visible page are tied together.
                pager.setOnPageChangeListener(new PageChangeListener(this));
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                ChapterTabListener tabListener = new ChapterTabListener(this);

                // Adds one tab per pager page, five in total, titled by the adapter. Index 0 to 4
                // matches the page checks in onCreateOptionsMenu, and tabs 1 and 2 are the pages
                // that action_new treats as the chapter and name lists.
                for (int i = 0; i < 5; i++) {
                    actionBar.addTab(actionBar.newTab()
                            .setText(pagerAdapter.getPageTitle(i)).setTabListener(tabListener));
                }

                // A detail fragment still sitting in the detail container, for example one
                // restored from the three-pane layout after a rotation, is checked for unsaved
                // edits. If it has some, the user is asked to save, with id -1 and RemoveFragment
                // passed to the dialog listeners.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null) {
                    if (frag instanceof ChapterDetailFragment) {
                        if (((ChapterDetailFragment) frag).hasChanged()) {
                            confirmSaveChapter(frag, -1, ChapterAction.RemoveFragment);
                        }
                    } else if (frag instanceof NameDetailFragment) {
                        // Check if we are in name detail mode
                        NameDetailFragment nameFragment = (NameDetailFragment) frag;
                        if (nameFragment.hasChanged()) {
                            confirmSaveName(frag, -1, ChapterAction.RemoveFragment);
                        }
                    }
                }

                // Only do this if the Activity is rotated and not when a new instance
                if (savedInstanceState != null) {

                    // Completely remove all fragments if we have singlepane
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                    if (f != null)
                        getSupportFragmentManager().beginTransaction().remove(f).commit();

                    f = getSupportFragmentManager().findFragmentById(R.id.chapter_list);
                    if (f != null)
                        getSupportFragmentManager().beginTransaction().remove(f).commit();

                    f = getSupportFragmentManager().findFragmentById(R.id.name_list);
                    if (f != null)
                        getSupportFragmentManager().beginTransaction().remove(f).commit();

                    f = getSupportFragmentManager().findFragmentById(R.id.book_details);
                    if (f != null)
                        getSupportFragmentManager().beginTransaction().remove(f).commit();

                    // Remove notes pane as well
                    f = getSupportFragmentManager().findFragmentById(R.id.notes);
                    if (f != null)
                        getSupportFragmentManager().beginTransaction().remove(f).commit();
                }

            } else {
                // No pager view means the layout already holds every pane, so each pane is filled
                // here with a new fragment whose arguments carry the book id.
                threePane = true;

                // The panes are already in the layout, so we now must specify what
                // to place in each pane

                // Book details
                Bundle detailarguments = new Bundle();
                detailarguments.putInt("book_id", bookId);
                BookDetailsFragment detailFragment = new BookDetailsFragment();
                detailFragment.setArguments(detailarguments);
                // replace, not add, so a fragment restored into the same container after a
                // rotation is swapped for the new instance instead of being stacked under it.
                getSupportFragmentManager().beginTransaction().replace(R.id.book_details, detailFragment).commit();

                // Chapters list
                Bundle arguments = new Bundle();
                arguments.putInt("book_id", bookId);
                FragmentChapterList fragmentchs = new FragmentChapterList();
                fragmentchs.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.chapter_list, fragmentchs).commit();

                // Names list
                Bundle namearguments = new Bundle();
                namearguments.putInt("book_id", bookId);
                FragmentNameList fragmentnames = new FragmentNameList();
                fragmentnames.setArguments(namearguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.name_list, fragmentnames).commit();

                // Plotlines
                Bundle plotlinesarguments = new Bundle();
                plotlinesarguments.putInt("book_id", bookId);
                PlotlineOverviewFragment plotlines = new PlotlineOverviewFragment();
                plotlines.setArguments(plotlinesarguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.plotline_overview, plotlines).commit();

                // Notes
                Bundle notearguments = new Bundle();
                notearguments.putInt("book_id", bookId);
                NotesFragment fragmentnotes = new NotesFragment();
                fragmentnotes.setArguments(notearguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.notes, fragmentnotes).commit();

                // Check if there may be dangling views.
                if (savedInstanceState != null) {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null) {
                                int id = f.getId();
                                if (id != R.id.book_details && id != R.id.chapter_list && id != R.id.name_list && id != R.id.plotline_overview && id != R.id.notes && id != R.id.detail_container) {
                                    // Remove the fragment
                                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                                }
                            }
                        }
                    }
                }

                try {
                    // The Drawer for the names
                    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    leftDrawer = (ListView) findViewById(R.id.left_drawer);
                    detailTitle = (TextView) findViewById(R.id.detail_name);

                    // The names drawer starts locked closed to match the TopLevel mode;
                    // loadNameDetail and loadChapterDetail unlock it, and returnToTopLevel locks
                    // it again.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    // Add actionlisteners
                    Button btnChapter = (Button) findViewById(R.id.add_chapter);
                    Button btnName = (Button) findViewById(R.id.add_name);
                    // The add-chapter and add-name buttons get listener objects that hold this
                    // activity rather than inline handlers.
                    btnChapter.setOnClickListener(new ChapterListAddListener(this));
                    btnName.setOnClickListener(new ChapterListSecondaryListener(this));

                    // false: the names fragment was only just committed above, so only the drawer
                    // list and its header are built here.
                    refreshNames(false);

                    // Listener for the drawerlayout
                    drawerLayout.setDrawerListener(new ChapterDrawerListener(this));

                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.setupThreePane", ex);
                }

            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.setupMultiPane", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs again each time switchViews invalidates the menu, so the inflated menu follows the
        // current mode or, in the tabbed layout, the current page.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            if (threePane) {
                // In three-pane mode the menu follows mode: Name and Chapter each get their detail
                // menu, and TopLevel gets the main tablet menu.
                if (mode == ChapterListLevel.Name)
                    getMenuInflater().inflate(R.menu.main_name_detail, menu);
                else if (mode == ChapterListLevel.Chapter)
                    getMenuInflater().inflate(R.menu.main_chapter_tablet_chapter_detail, menu);
                else
                    getMenuInflater().inflate(R.menu.main_chapter_tablet_main, menu);
            } else {
                // In the tabbed layout pages 0 to 4 each pick their own menu resource; any other
                // page index inflates nothing.
                if (pager.getCurrentItem() == 0)
                    getMenuInflater().inflate(R.menu.main_chapter_phone_overview, menu);
                else if (pager.getCurrentItem() == 1)
                    getMenuInflater().inflate(R.menu.main_chapter_phone_chapters, menu);
                else if (pager.getCurrentItem() == 2)
                    getMenuInflater().inflate(R.menu.main_chapter_phone_names, menu);
                else if (pager.getCurrentItem() == 3)
                    getMenuInflater().inflate(R.menu.main_chapter_phone_plotlines, menu);
                else if (pager.getCurrentItem() == 4)
                    getMenuInflater().inflate(R.menu.main_chapter_phone_notes, menu);
            }

            // The book is read from the database on every menu build, so the sync item reflects
            // the book's current collaboration flag.
            Book b = BookDatabaseHelper.getInstance(this)
                    .getBook(this.bookId);

            if (b != null && b.isCollaborative()) {
                // Added in code with order 500 so it sorts after inflated items with a lower
                // order. Only collaborative books get it; a null book simply gets no item.
                MenuItem mi = menu.add(0, R.id.action_collaborate, 500,
                        getString(R.string.sync_collaboration));
                mi.setIcon(R.drawable.ic_upload);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onCreateOptionsMenu", ex);
        }

        // Returning true keeps the menu visible even when an exception cut inflation short.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int id = item.getItemId();

            // Up is handled like back: onCancelAndClose offers to save unsaved edits and then
            // steps back a level or closes the book.
            if (id == android.R.id.home) {
                // Check if the previous view was Chapters or Names
                // If so, we need to cancel
                onCancelAndClose();

                return true;

            } else if (id == R.id.action_feedback) {
                startActivity(new Intent(this, ActivityFeedback.class));

            } else if (id == R.id.action_new) {
                // In three-pane mode the user picks the type from a two-entry list, and the dialog
                // listener receives the activity to act on the choice.
                if (this.threePane) {
                    String[] entries = new String[]{
                            "Chapter",
                            "Name"
                    };

                    String title = getString(R.string.choose_type);
                    getString(R.string.choose_type);
                    BookWriterTools.showMessageBoxWithList(this,
                            title,
                            entries,
                            new ChapterOptionsDialogListener(this));
                } else {
                    // In the tabbed layout the current page decides: page 1 adds a chapter, page 2
                    // adds a name, and any other page asks the user to choose a tab first.
                    int index = pager.getCurrentItem();

                    BookDatabaseHelper bookDatabaseHelper = BookDatabaseHelper.getInstance(this);
                    if (index == 1) {
                        // Add new chapter
                        bookDatabaseHelper.insertChapterAt(bookId, -1);

                        // getCachedFragment may return null when page 1's fragment is not
                        // available; the row is still inserted, but no list is refreshed.
                        FragmentChapterList fragment_chapter_list = (FragmentChapterList) pagerAdapter.getCachedFragment(index);
                        if (fragment_chapter_list != null) {
                            fragment_chapter_list.refreshChapters();
                            fragment_chapter_list.openLastChapter();
                        }
                    } else if (index == 2) {
                        // Add new name
                        bookDatabaseHelper.insertName(bookId, "Group", getString(R.string.no_name_set), "", "", "", "");

                        FragmentNameList fragment_name_list = (FragmentNameList) pagerAdapter.getCachedFragment(index);
                        if (fragment_name_list != null) {
                            fragment_name_list.refreshNames();
                            fragment_name_list.selectLastName();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.choose_tab), Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (id == R.id.action_word_count) {

                // The call chain uses the book without a null check; a missing book throws here
                // and the outer catch logs it, with no message box shown.
                int count = BookDatabaseHelper.getInstance(this)
                        .getBook(this.bookId)
                        .getWordCount(this);

                BookWriterTools.showMessageBox(this,
                        getString(R.string.word_count),
                        String.format(getString(R.string.word_count_is), count));

            } else if (id == R.id.action_export) {
                try {
                    // On success the result text is the exported file name, which is copied to the
                    // clipboard and shown in the toast; most error branches also show it.
                    TextResult result = BookWriterTools.exportBook(this,
                            BookDatabaseHelper.getInstance(this)
                                    .getBook(this.bookId));

                    // Each known code maps to its own toast. CantWrite shows no file name, and a
                    // code not listed here shows nothing at all.
                    if (result.code == ErrorCode.NoError) {
                        // Copy to clipboard
                        BookWriterTools.copyToClipboard(this, getString(R.string.bookwriter_filename), result.text);

                        Toast.makeText(this,
                                getString(R.string.file_exported) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n" +
                                        getString(R.string.copied_to_clipboard),
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.DiskFull) {
                        Toast.makeText(this, getString(R.string.error_export_file_disk_full) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.CantWrite) {
                        Toast.makeText(this, getString(R.string.error_export_file_cant_write),
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.ReadOnly) {
                        Toast.makeText(this, getString(R.string.error_export_file_read_only) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.GeneralError) {
                        Toast.makeText(this, getString(R.string.error_export_file) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.exportBook", ex);
                    // Any exception during export is logged and reported with the general export
                    // error toast.
                    Toast.makeText(this, getString(R.string.error_export_file), Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.action_export_as_text) {
                try {
                    // Same code handling as the export above, but through exportBookAsText; here
                    // an exception is only logged, without a toast.
                    TextResult result = BookWriterTools.exportBookAsText(this,
                            BookDatabaseHelper.getInstance(this)
                                    .getBook(this.bookId));

                    if (result.code == ErrorCode.NoError) {
                        // Copy to clipboard
                        BookWriterTools.copyToClipboard(this, getString(R.string.bookwriter_filename), result.text);

                        Toast.makeText(this,
                                getString(R.string.file_exported) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n" +
                                        getString(R.string.copied_to_clipboard),
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.DiskFull) {
                        Toast.makeText(this, getString(R.string.error_export_file_disk_full) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.CantWrite) {
                        Toast.makeText(this, getString(R.string.error_export_file_cant_write),
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.ReadOnly) {
                        Toast.makeText(this, getString(R.string.error_export_file_read_only) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    } else if (result.code == ErrorCode.GeneralError) {
                        Toast.makeText(this, getString(R.string.error_export_file) +
                                        "\n\nFilename : " + result.text + "\r\n\r\n",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.exportBookAsText", ex);
                }

            } else if (id == R.id.action_share && mode != ChapterListLevel.Chapter) {
                try {
                    Book b = BookDatabaseHelper.getInstance(this)
                            .getBook(this.bookId);

                    // The whole book's text is sent as a plain-text ACTION_SEND intent through a
                    // chooser, so the user picks the receiving app.
                    String text = b.getText(this);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_with)));
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.shareBook", ex);
                }

            } else if (id == R.id.action_reorder_chapters) {
                try {
                    // Three-pane mode finds the list in its container. The tabbed layout first
                    // switches to page 1 so the chapter list is on screen, then uses the cached
                    // fragment; if none is cached, nothing is reordered.
                    if (this.threePane) {
                        FragmentChapterList fragment_chapter_list = (FragmentChapterList)
                                getSupportFragmentManager().findFragmentById(R.id.chapter_list);

                        if (fragment_chapter_list != null)
                            fragment_chapter_list.reorderChapters();
                    } else {
                        pager.setCurrentItem(1);

                        FragmentChapterList fragment_chapter_list = (FragmentChapterList)
                                pagerAdapter.getCachedFragment(1);

                        if (fragment_chapter_list != null)
                            fragment_chapter_list.reorderChapters();
                    }
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.reorderChapters", ex);
                }

            } else if (id == R.id.action_change_chapter_name) {
                // Renaming works only on a chapter open in the detail container; with anything
                // else there, or nothing, the user is asked to select a chapter.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    ChapterDetailFragment chapterdetailsfragment =
                            (ChapterDetailFragment) frag;
                    final Chapter chapter = chapterdetailsfragment.getChapter();

                    // Retrieve the new name from the user
                    final EditText input = (EditText) LayoutInflater.from(this)
                            .inflate(R.layout.edittext, null, false);

                    input.setText(chapter.name);
                    // Capitalizes each word as the user types a title.
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);

                    BookWriterTools.showMessageBoxForText(this,
                            getString(R.string.rename_chapter),
                            getString(R.string.new_chapter_name),
                            input,
                            new ChapterNameDialogListener(this, input, chapterdetailsfragment));

                    // Selecting the whole current name once the dialog is built lets the user's
                    // typing replace it. The null check avoids calling length on a chapter without
                    // a name.
                    if (chapter.name != null) {
                        input.setSelection(0, chapter.name.length());
                    }
                } else {
                    Toast.makeText(this, getString(R.string.select_chapter), Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.action_save) {
                // Saves whichever detail is open, and only when it reports changes; see
                // saveDetail.
                saveDetail();

            } else if (id == R.id.action_play_chapter) {

                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    playChapter();
                } else {
                    Toast.makeText(this, getString(R.string.select_chapter), Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.action_immersive) {

                // Hides the action bar for an uncluttered view. onBackPressed brings it back
                // before doing anything else.
                this.getSupportActionBar().hide();
                Toast.makeText(this, getString(R.string.immersive_mode_started), Toast.LENGTH_SHORT).show();

                return true;

            } else if (id == R.id.action_audio_tools) {

                // Handled entirely by the subclass's audioTools.
                audioTools();

                return true;

            } else if (id == R.id.action_undo) {
                // Undo and redo act only on an open chapter detail; otherwise the user is asked to
                // select a chapter.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    ((ChapterDetailFragment) frag).undo();
                } else {
                    Toast.makeText(this, getString(R.string.select_chapter), Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.action_redo) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    ((ChapterDetailFragment) frag).redo();
                } else {
                    Toast.makeText(this, getString(R.string.select_chapter), Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.action_cancel) {
                // In three-pane mode, clearChanged is called on the chapter, name or notes
                // fragment held by the detail container before returnToTopLevel steps back a
                // level. In the tabbed layout only returnToTopLevel runs.
                try {
                    if (this.threePane) {
                        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);

                        if (frag != null && frag instanceof ChapterDetailFragment) {
                            ((ChapterDetailFragment) frag).clearChanged();
                        } else if (frag != null && frag instanceof NameDetailFragment) {
                            ((NameDetailFragment) frag).clearChanged();
                        } else if (frag != null && frag instanceof NotesFragment) {
                            ((NotesFragment) frag).clearChanged();
                        }
                    }
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.resetChanged", ex);
                }

                returnToTopLevel();

                return true;

            } else if (id == R.id.action_share) {
                try {
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);

                    if (frag != null && frag instanceof ChapterDetailFragment) {
                        String text = ((ChapterDetailFragment) frag).getChapter().getFullText(this);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_with)));
                    }
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.shareBook", ex);
                }

            } else if (id == R.id.action_jump_to_chapter) {
                jumpToChapter();

            } else if (id == R.id.action_undelete_chapters) {
                try {
                    // Lists the book's deleted chapters in a dialog. The entries are built from
                    // the same list that is handed to the listener.
                    ArrayList list = BookDatabaseHelper.getInstance(this).getDeletedChapters(this.bookId);
                    String[] entries = BookWriterTools.toStringArray(list.toArray());

                    String title = getString(R.string.undelete_chapter);
                    getString(R.string.undelete_chapter_detail);
                    BookWriterTools.showMessageBoxWithList(this,
                            title,
                            entries,
                            new ItemSelectClickListener(this, list));
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.undeleteChapters", ex);
                }

            } else if (id == R.id.action_view_history) {
                viewHistory();

                return true;

            } else if (id == R.id.action_findandupdate) {
                try {
                    // Asks for confirmation first; only the yes side gets a listener, and null
                    // leaves no handler for the no side.
                    BookWriterTools.showYesNoDialog(this,
                            getString(R.string.confirm_findandupdatename),
                            getString(R.string.confirm_findandupdatename_detail),
                            true,
                            new NameFragmentConfirmClickListener(this),
                            null);
                } catch (Exception ex) {
                    BookWriterTools.logError(this, "BW.ActivityChapterListBase.findAndUpdateName", ex);
                }

            } else if (id == R.id.action_collaborate) {

                // Manual sync: runs the background save with a message shown and keeps the book
                // open, but only for a collaborative book.
                Book book = BookDatabaseHelper.getInstance(this)
                        .getBook(this.bookId);

                if (book.isCollaborative()) {
                    saveCollaboration(book, false, true);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onOptionsItemSelected", ex);
        }

        // Branches that do not return true fall through to the superclass call, which supplies the
        // return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives a chapter id. In three-pane mode, unsaved edits in an open chapter or name detail
     * are offered for saving first, with ShowChapterFragment and the id passed to the dialog
     * listeners; with no edits, another fragment or none, the chapter detail loads at once. The
     * tabbed layout hands the id to the subclass's openChapter.
     */
    @Override
    public final void onItemSelected(int id) {

        try {
            if (threePane) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    if (((ChapterDetailFragment) frag).hasChanged()) {
                        confirmSaveChapter(frag, id, ChapterAction.ShowChapterFragment);
                    } else {
                        loadChapterDetail(id);
                    }
                } else if (frag != null && frag instanceof NameDetailFragment) {
                    if (((NameDetailFragment) frag).hasChanged()) {
                        confirmSaveName(frag, id, ChapterAction.ShowChapterFragment);
                    } else {
                        loadChapterDetail(id);
                    }
                } else {
                    // All else, just show the chapter detail
                    loadChapterDetail(id);
                }
            } else {
                openChapter(id, bookId);
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onChapterSelected", ex);
        }
    }

    /**
     * Mirrors onItemSelected for names: the same save prompt but with ShowNameFragment,
     * loadNameDetail when nothing is unsaved, and the subclass's openName in the tabbed layout.
     */
    @Override
    public final void onNameSelected(int id) {
        try {
            if (this.threePane) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    if (((ChapterDetailFragment) frag).hasChanged()) {
                        confirmSaveChapter(frag, id, ChapterAction.ShowNameFragment);
                    } else {
                        loadNameDetail(id);
                    }
                } else if (frag != null && frag instanceof NameDetailFragment) {
                    if (((NameDetailFragment) frag).hasChanged()) {
                        confirmSaveName(frag, id, ChapterAction.ShowNameFragment);
                    } else {
                        loadNameDetail(id);
                    }
                } else {
                    // All else, just show the name detail
                    loadNameDetail(id);
                }

            } else {
                openName(id);
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onNameSelected", ex);
        }
    }

    /**
     * In three-pane mode, refreshes the names (drawer and list fragment) and the chapter list
     * after a name is saved. The confirmation toast is shown in both layouts.
     */
    @Override
    public final void onNameSaved() {
        try {
            if (this.threePane) {
                refreshNames(true);

                FragmentChapterList fragment_chapter_list = (FragmentChapterList) getSupportFragmentManager().findFragmentById(R.id.chapter_list);
                fragment_chapter_list.refreshChapters();
            }

            Toast.makeText(this, getString(R.string.name_saved), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onNameSaved", ex);
        }
    }

    /**
     * Refreshes the chapter list in three-pane mode and shows the chapter-saved toast in either
     * layout.
     */
    @Override
    public final void onCancel() {
        try {
            if (this.threePane) {
                FragmentChapterList fragment_chapter_list = (FragmentChapterList) getSupportFragmentManager().findFragmentById(R.id.chapter_list);
                fragment_chapter_list.refreshChapters();
            }

            Toast.makeText(this, getString(R.string.chapter_saved), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onChapterSaved", ex);
        }
    }

    /**
     * Removes the name detail only when it shows the removed id, so deleting a different name
     * leaves the open one in place. Mode, drawer lock and pane visibility are left unchanged here.
     */
    @Override
    public final void onNameRemoved(int id) {
        try {
            if (this.threePane) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof NameDetailFragment) {
                    NameDetailFragment detailsfragment =
                            (NameDetailFragment) frag;

                    if (detailsfragment.getNameId() == id) {
                        getSupportFragmentManager().beginTransaction().remove(frag).commit();
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onNameDeleted", ex);
        }
    }

    /**
     * Same rule for chapters: the chapter detail is removed only when its chapter id equals the
     * deleted id.
     */
    @Override
    public final void onItemRemoved(int id) {
        try {
            if (this.threePane) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (frag != null && frag instanceof ChapterDetailFragment) {
                    ChapterDetailFragment detailsfragment =
                            (ChapterDetailFragment) frag;

                    if (detailsfragment.getChapterId() == id) {
                        getSupportFragmentManager().beginTransaction().remove(frag).commit();
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.onChapterDeleted", ex);
        }
    }

    /**
     * Fills the fragmentcontainer with a new namesfragment
     */
    final void loadNameDetail(int id) {
        try {
            // mode is set first, because switchViews below invalidates the menu and the rebuilt
            // menu must be the name menu.
            mode = ChapterListLevel.Name;

            Bundle arguments = new Bundle();
            arguments.putInt("name_id", id);

            NameDetailFragment fragmentname = new NameDetailFragment();
            fragmentname.setArguments(arguments);
            detailTitle.setText(getString(R.string.name));

            FragmentManager ft = getSupportFragmentManager();

            // One transaction hides the chapter list, book details and plotline fragments and puts
            // the new name fragment in the detail container; the names list fragment is left as it
            // is.
            Fragment fragmentchapters = getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            Fragment fragmentdetails = getSupportFragmentManager().findFragmentById(R.id.book_details);
            Fragment fragmentplotlines = getSupportFragmentManager().findFragmentById(R.id.plotline_overview);

            ft.beginTransaction()
                    .hide(fragmentchapters)
                    .hide(fragmentdetails)
                    .hide(fragmentplotlines)
                    .replace(R.id.detail_container, fragmentname).commit();

            // Hiding fragments does not touch the rl_ wrapper views around them, so those rows are
            // set to GONE and the container row is made visible separately.
            View[] views2hide = new View[]{
                    findViewById(R.id.rl_chapterlist),
                    findViewById(R.id.rl_book_details),
                    findViewById(R.id.rl_plotlines),
                    findViewById(R.id.rl_notes)
            };

            View[] views2show = new View[]{
                    findViewById(R.id.rl_container)
            };

            switchViews(views2hide, views2show);

            // Unlock the drawer
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.loadNameDetail", ex);
        }
    }

    /**
     * Fills the fragmentcontainer with a new chapterfragment
     */
    final void loadChapterDetail(int id) {
        try {
            // Set before switchViews so the rebuilt menu is the chapter detail menu.
            mode = ChapterListLevel.Chapter;

            Bundle arguments = new Bundle();
            arguments.putInt("chapter_id", id);
            arguments.putInt("book_id", bookId);

            ChapterDetailFragment fragmentchapter = new ChapterDetailFragment();
            fragmentchapter.setArguments(arguments);
            detailTitle.setText(getString(R.string.chapter));

            FragmentManager ft = getSupportFragmentManager();

            Fragment fragmentnames = getSupportFragmentManager().findFragmentById(R.id.name_list);
            Fragment fragmentchapters = getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            Fragment fragmentdetails = getSupportFragmentManager().findFragmentById(R.id.book_details);
            Fragment fragmentplotlines = getSupportFragmentManager().findFragmentById(R.id.plotline_overview);

            // Unlike the name detail, the chapter list stays next to the chapter detail, so it is
            // shown explicitly in case an earlier name detail hid it.
            ft.beginTransaction()
                    .hide(fragmentnames)
                    .hide(fragmentdetails)
                    .show(fragmentchapters)
                    .hide(fragmentplotlines)
                    .replace(R.id.detail_container, fragmentchapter).commit();

            View[] views2hide = new View[]{
                    findViewById(R.id.rl_namelist),
                    findViewById(R.id.rl_book_details),
                    findViewById(R.id.rl_plotlines),
                    findViewById(R.id.rl_notes)
            };

            View[] views2show = new View[]{
                    findViewById(R.id.rl_container),
                    findViewById(R.id.rl_chapterlist)
            };

            switchViews(views2hide, views2show);

            // Unlock the drawer
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        } catch (IllegalStateException ex) {
            // Ignored
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.loadChapterDetail", ex);
        }
    }

    /**
     * The menu is invalidated first, which schedules onCreateOptionsMenu; that method reads mode,
     * so callers set mode before calling this. A null entry in either array throws here, and the
     * caller's catch handles it.
     */
    private void switchViews(View[] views2hide, View[] views2show) {
        supportInvalidateOptionsMenu();

        for (View v : views2hide) {
            v.setVisibility(View.GONE);
        }

        for (View v : views2show) {
            v.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        // Removing the pending autosave keeps it from running while the activity is paused.
        super.onPause();

        // Stop the autosave-task
        handler.removeCallbacks(autoSaveTask);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Start the autosave-task again
        int interval = MyApplication.getAutoSaveFrequency(this) * 60000;
        handler.postDelayed(autoSaveTask, interval);
    }

    @Override
    public void onBackPressed() {
        // After immersive mode, the first back press only brings the action bar back. Otherwise
        // back takes the same path as Up through onCancelAndClose.
        ActionBar actionBar = this.getSupportActionBar();

        if (!actionBar.isShowing()) {
            actionBar.show();
        } else {
            // Check if we need to save first
            onCancelAndClose();
        }
    }

    /**
     * Tabbed-layout navigation supplied by the subclass: open a single name, or a chapter of the
     * given book.
     */
    protected abstract void openName(int id);

    protected abstract void openChapter(int chapter_id, int bookId);

    /**
     * Called by returnToTopLevel at the top level and by saveCollaboration when closebook is true.
     */
    protected abstract void closeBook();

    /**
     * Targets for menu actions and refresh requests. playChapter is called only after a chapter
     * detail is found in the detail container.
     */
    public abstract void playChapter();

    public abstract void audioTools();

    public abstract void refreshContent();

    public abstract void viewHistory();

    public abstract void reloadAll();

    /**
     * Shows a yes/no save prompt with fixed English title and text. Both listeners receive the
     * fragment, the follow-up action and the id; -1 with RemoveFragment is used when there is no
     * item to show next.
     */
    private void confirmSaveChapter(Fragment fragment, int id, ChapterAction action) {
        try {
            BookWriterTools.showYesNoDialog(this,
                    "Save Chapter",
                    "Do you want to save the current Chapter?",
                    false,
                    new QuestionSaveChapterListener(this, fragment, action, id),
                    new ChapterActionClickListener(this, action, id, fragment)
            );
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.questionSaveChapter", ex);
        }
    }

    /**
     * Same prompt for the name detail, with name-specific listeners receiving the same fragment,
     * action and id.
     */
    private void confirmSaveName(Fragment frag, int id, ChapterAction action) {
        try {
            BookWriterTools.showYesNoDialog(this,
                    "Save Name",
                    "Do you want to save the current Name?",
                    false,
                    new SaveNameClickListener(this, frag, action, id),
                    new FragmentActionClickListener(this, action, id, frag)
            );
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.questionSaveName", ex);
        }
    }

    /**
     * Static and package-private, taking the activity as a parameter. It looks up the list by the
     * three-pane chapter_list container; if no fragment sits there, only the database insert
     * happens.
     */
    static void addNewChapter(ActivityChapterListBase base) {
        try {
            BookDatabaseHelper.getInstance(base).insertChapterAt(base.bookId, -1);

            FragmentChapterList fragment_chapter_list = (FragmentChapterList) base.getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            if (fragment_chapter_list != null) {
                fragment_chapter_list.refreshChapters();
                fragment_chapter_list.openLastChapter();
            }
        } catch (Exception ex) {
            BookWriterTools.logError(base, "BW.ActivityChapterListBase.addNewChapter", ex);
        }
    }

    /**
     * Example: addNewName(base, true, 42) sets pendingNameIndex to 42 and closes the drawer, so
     * the next returnToTopLevel reopens chapter 42 instead of restoring the panes. false resets it
     * to -1. Both happen only when the names list fragment is found.
     */
    static void addNewName(ActivityChapterListBase base, boolean returnToChapter, int chapterId) {
        try {
            BookDatabaseHelper.getInstance(base)
                    .insertName(base.bookId, "Group", base.getString(R.string.no_name_set), "", "", "", "");

            FragmentNameList fragment_name_list = (FragmentNameList) base.getSupportFragmentManager().findFragmentById(R.id.name_list);
            if (fragment_name_list != null) {
                fragment_name_list.refreshNames();
                fragment_name_list.selectLastName();

                // Remember the chapter to show again when returning to the top level
                if (returnToChapter) {
                    base.pendingNameIndex = chapterId;
                    if (base.drawerLayout != null) {
                        base.drawerLayout.closeDrawers();
                    }
                } else {
                    base.pendingNameIndex = -1;
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logError(base, "BW.ActivityChapterListBase.addNewName", ex);
        }
    }

    /**
     * Static bridge that gives package code access to the private saveDetail.
     */
    static void requestSaveDetail(ActivityChapterListBase base) {
        base.saveDetail();
    }

    /**
     * Only a chapter or name detail is saved, and only when it reports changes; notes, another
     * fragment or an empty container do nothing.
     */
    private void saveDetail() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);

        if (frag == null)
            return;

        if (frag instanceof ChapterDetailFragment) {
            ChapterDetailFragment chapterdetailsfragment =
                    (ChapterDetailFragment) frag;

            if (chapterdetailsfragment.hasChanged())
                chapterdetailsfragment.saveChapter(this);
        } else if (frag instanceof NameDetailFragment) {
            NameDetailFragment namedetailsfragment =
                    (NameDetailFragment) frag;

            if (namedetailsfragment.hasChanged()) {
                namedetailsfragment.saveName(this);
            }
        }
    }

    /**
     * Shows a pending chapter, returns to the top level chapter details fragments,
     * or closes the book when already at the top level
     */
    private void returnToTopLevel() {

        // Three outcomes in order: a pending chapter id reopens that chapter; otherwise any detail
        // mode is undone; only at the top level is the book closed.
        if (pendingNameIndex != -1) {
            // loadChapterDetail runs before the reset, then the drawer, which the new name may
            // have been added from, is closed explicitly.
            loadChapterDetail(pendingNameIndex);

            pendingNameIndex = -1;
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (mode != ChapterListLevel.TopLevel) {
            // Get the correct instances of the fragments
            mode = ChapterListLevel.TopLevel;

            FragmentManager ft = getSupportFragmentManager();
            Fragment fragmentnames = getSupportFragmentManager().findFragmentById(R.id.name_list);
            Fragment fragmentchapters = getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            Fragment fragmentdetails = getSupportFragmentManager().findFragmentById(R.id.book_details);
            Fragment fragmentplotlines = getSupportFragmentManager().findFragmentById(R.id.plotline_overview);
            Fragment fragmentnotes = getSupportFragmentManager().findFragmentById(R.id.notes);

            Fragment fragmentdetailscontainer = getSupportFragmentManager().findFragmentById(R.id.detail_container);

            FragmentTransaction transaction = ft.beginTransaction();

            if (fragmentnames != null)
                transaction.show(fragmentnames);

            if (fragmentchapters != null)
                transaction.show(fragmentchapters);

            if (fragmentdetails != null)
                transaction.show(fragmentdetails);

            if (fragmentplotlines != null)
                transaction.show(fragmentplotlines);

            if (fragmentnotes != null)
                transaction.show(fragmentnotes);

            if (fragmentdetailscontainer != null)
                transaction.remove(fragmentdetailscontainer);

            transaction.commit();

            View[] views2hide = new View[]{
                    findViewById(R.id.rl_container)
            };

            View[] views2show = new View[]{
                    findViewById(R.id.rl_namelist),
                    findViewById(R.id.rl_chapterlist),
                    findViewById(R.id.rl_book_details),
                    findViewById(R.id.rl_plotlines),
                    findViewById(R.id.rl_notes)
            };

            // Shows every pane row and hides the container row; switchViews also rebuilds the menu
            // for TopLevel.
            switchViews(views2hide, views2show);

            ActionBar actionbar = getSupportActionBar();

            // Clears the action bar subtitle on the way back to the top level.
            actionbar.setSubtitle(null);

            // Lock the drawer
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // Check for collaboration updates
            try {
                Book book = BookDatabaseHelper.getInstance(this)
                        .getBook(this.bookId);

                if (book != null && book.isCollaborative() && book.collaborationUpdated) {
                    saveCollaboration(book, true, false);
                } else {
                    closeBook();
                }
            } catch (Exception ex) {
                BookWriterTools.logError(this, "BW.ActivityChapterListBase.checkSaveCollaboration", ex);
            }
        }
    }

    /**
     * Return the chapter detail fragment or null if it is not available
     */
    public final ChapterDetailFragment getChapterDetailFragment() {
        // The instanceof check alone already rules out null; any other fragment type in the
        // container returns null.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (frag != null && frag instanceof ChapterDetailFragment) {
            return (ChapterDetailFragment) frag;
        }

        return null;
    }

    public final FragmentChapterList getChapterListFragment() {
        Fragment frag;

        // Three-pane mode reads the chapter_list container; the tabbed layout uses the adapter's
        // cached page 1, which may be null.
        if (this.threePane) {
            frag = getSupportFragmentManager().findFragmentById(R.id.chapter_list);
        } else {
            frag = (FragmentChapterList) pagerAdapter.getCachedFragment(1);
        }

        if (frag != null && frag instanceof FragmentChapterList) {
            return (FragmentChapterList) frag;
        }

        return null;
    }

    /**
     * Is this activity a three pane format ?
     */
    public final boolean isThreePane() {
        return threePane;
    }

    static void reloadNames(ActivityChapterListBase base) {
        base.refreshNames(true);
    }

    /**
     * unloadCurrent true also refreshes the names list fragment; the drawer is rebuilt either way
     * when it exists, and in the tabbed layout, with no drawer, only the fragment part can run.
     */
    private void refreshNames(boolean unloadCurrent) {
        try {
            if (unloadCurrent) {
                // Make sure to reload the names
                FragmentNameList nameslist = (FragmentNameList) getSupportFragmentManager().findFragmentById(R.id.name_list);
                if (nameslist != null) {
                    nameslist.refreshNames();
                }
            }

            if (leftDrawer != null) {
                // The header is added only while the list has none, so repeated refreshes do not
                // stack buttons. It is added before setAdapter, which older ListView versions
                // require.
                if (leftDrawer.getHeaderViewsCount() == 0) {
                    // Create clicklisteners for the headerviews
                    Button addNewNameButton = (Button)LayoutInflater.from(ActivityChapterListBase.this)
                            .inflate(R.layout.button_tag, leftDrawer, false);
                    addNewNameButton.setText(getString(R.string.add_name));

                    addNewNameButton.setTextColor(getResources().getColor(R.color.TextDark));

                    // The third argument of this constructor is the view type, given here as 1.
                    AbsListView.LayoutParams params =  new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT,
                            1);
                    addNewNameButton.setLayoutParams(params);
                    addNewNameButton.setOnClickListener(new DetailClickListener(ActivityChapterListBase.this));

                    leftDrawer.addHeaderView(addNewNameButton);
                }

                names = BookDatabaseHelper.getInstance(this)
                        .getNames(bookId);

                // A new adapter is built on each refresh. Because of the header row, click
                // positions reported by the list count the header as position 0, so the first name
                // is position 1.
                DrawerListAdapter adapter = new DrawerListAdapter(this, R.layout.lv_drawer_name, names);
                leftDrawer.setAdapter(adapter);

                leftDrawer.setOnItemClickListener(new ChapterItemClickListener(this));
            }

        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.refreshNames", ex);
        }
    }

    private void jumpToChapter() {
        // Titles are collected in the order getChapters returns them; an empty list gives an empty
        // dialog list.
        ArrayList lines = BookDatabaseHelper.getInstance(this)
                .getChapters(bookId);

        String[] items = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            items[i] = ((Chapter) lines.get(i)).getTitle();
        }

        String title = getString(R.string.jump_to_chapter);
        getString(R.string.choose_chapter);
        BookWriterTools.showMessageBoxWithList(this,
                title,
                items,
                new ChapterSelectClickListener(this));
    }

    /**
     * Offers to save an edited chapter or name detail in three-pane mode, passing id -1 and
     * RemoveFragment to the prompt. returnToTopLevel is called afterwards whether or not a prompt
     * was shown.
     */
    private void onCancelAndClose() {

        // Check if the previous view was Chapters or Names
        // If so, we need to cancel
        try {
            if (this.threePane) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_container);

                if (frag != null && frag instanceof ChapterDetailFragment) {
                    if (((ChapterDetailFragment) frag).hasChanged()) {
                        confirmSaveChapter(frag, -1, ChapterAction.RemoveFragment);
                    }
                } else if (frag != null && frag instanceof NameDetailFragment) {
                    NameDetailFragment detailsfragment =
                            (NameDetailFragment) frag;

                    if (detailsfragment.hasChanged()) {
                        confirmSaveName(frag, -1, ChapterAction.RemoveFragment);
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.checkForSave", ex);
        }

        returnToTopLevel();
    }

    /**
     * The save runs on a new thread named "Collaborating Book". With closebook true, closeBook
     * runs right after the thread starts, not after the save ends; showmessage is handed to the
     * runnable.
     */
    private void saveCollaboration(Book book, boolean closebook, boolean showmessage) {
        try {
            // The collaboration is saved on a background thread
            Runnable r = new CollaborationSaveRunnable(this, book, showmessage);
            Thread t = new Thread(r);
            t.setName("Collaborating Book");
            t.start();

            // Close book
            if (closebook) {
                this.closeBook();
            }
        } catch (Exception ex) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.saveCollaboration", ex);
        }
    }

    /**
     * Works in both layouts through getChapterListFragment and does nothing when no chapter list
     * is available.
     */
    public final void refreshAfterFontChange() {
        try {
            FragmentChapterList chapterfragment = this.getChapterListFragment();
            if (chapterfragment != null) {
                chapterfragment.refreshChapters();
            }
        } catch (Exception e) {
            BookWriterTools.logError(this, "BW.ActivityChapterListBase.refreshAfterFontChange", e);
        }
    }
}
