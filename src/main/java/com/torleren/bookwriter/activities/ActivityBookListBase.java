/*
 * Runs the main book list screen. onCreate shows the intro screen when the version or some
 * preferences call for it, and copies the user id and password between the preferences and a
 * settings file in either direction. It then starts background threads for user setup, backup,
 * collaboration checks and status. setupData picks one of two layouts: a two-page ViewPager, or a
 * single pane holding the book list and the explore fragment side by side. The menu, fragment
 * lookups and request results all branch on that choice. The static helpers take the activity as
 * an explicit argument, and the collaboration helpers call the web interface on the calling
 * thread.
 */
package com.torleren.bookwriter.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.BookListCallbacks;
import com.torleren.bookwriter.fragments.ExploreFragment;
import com.torleren.bookwriter.fragments.FragmentBookList;
import com.torleren.bookwriter.fragments.HelpFragment;
import com.torleren.bookwriter.fragments.StoryType;
import com.torleren.bookwriter.fragments.StoriesActionListener;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the callback target for both the book list fragments and the story fragments.
 */
public abstract class ActivityBookListBase extends AppCompatActivity implements BookListCallbacks, StoriesActionListener {
    /**
     * viewPager and pagerAdapter are only assigned in the pager layout. In single pane they stay
     * null, so every use checks singlePane first.
     */
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;

    private RelativeLayout userProfileLayout;
    private TextView userNameView;
    private ImageView userImageView;
    /**
     * Its icon is switched between the new and plain message images by showNewMessages.
     */
    ImageButton messagesButton;
    Button messageButton;

    /**
     * Set to true in setupData when the layout has no R.id.pager. It selects the menu resource and
     * where the book and story fragments are looked up.
     */
    private boolean singlePane = false;

    /**
     * Mirrors the last count passed to showNewMessages: true for a count above zero, false
     * otherwise.
     */
    boolean hasNewMessages = false;
    Handler handler = new BookListMessageHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(MyApplication.getThemeRes(this));
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            super.onCreate(savedInstanceState);

            // All three checks are made before the intro decision. isNewVersion also saves the
            // installed version, so it reports true only once per version.
            boolean migrateEncryption = MyApplication.isHideNsfwUnset(this);
            boolean isNewVersion = isNewVersion();
            boolean showCookies = MyApplication.isShowCookiesUnset(this);

            // show what's new
            if (isNewVersion || migrateEncryption || showCookies) {
                // The intro activity receives all three flags and starts on top of this one, while
                // this activity carries on with its own setup.
                Intent i = new Intent(this, ActivityIntro.class);
                i.putExtra(ActivityIntro.whatsNewExtra, isNewVersion);
                i.putExtra(ActivityIntro.nsfwExtra, migrateEncryption);
                i.putExtra(ActivityIntro.cookiesExtra, showCookies);

                this.startActivity(i);
            }

            try {
                // don't bother if already exists
                if (!BookWriterTools.settingsFileExists(this)) {
                    String userId = MyApplication.getUserId(this);
                    String password = MyApplication.getPassword(this);
                    String userName = MyApplication.getUserName(ActivityBookListBase.this);

                    if (userId != null && password != null) {
                        try {
                            BookWriterTools.writeSettings(ActivityBookListBase.this, userId, password, userName);
                        } catch (Exception ex) {
                            BookWriterTools.logException(this, "BW.ActivityBookListBase.exportSettings", ex);
                        }
                    }
                }
            } catch (Exception ex) {
                BookWriterTools.logException(this, "BW.ActivityBookListBase.checkExportSettings", ex);
            }

            // restore the user details from the settings file if the preferences have none
            if (MyApplication.getUserId(this) == null && BookWriterTools.settingsFileExists(this)) {
                try {
                    String[] details = BookWriterTools.readSettings(this);
                    if (details != null) {
                        String userId = details[0];
                        String password = details[1];

                        MyApplication.setUserId(this, userId);
                        MyApplication.setPassword(this, password);
                    }
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "BW.ActivityBookListBase.importSettings", ex);
                }
            }

            try {
                // The user task starts only when there is still no user id after the import and a
                // network is available.
                if (MyApplication.getUserId(ActivityBookListBase.this) == null && BookWriterTools.isNetworkAvailable(ActivityBookListBase.this)) {
                    Thread t = new Thread(new CheckArchiveStatusTask(ActivityBookListBase.this));
                    t.setName("CreateUser");
                    t.start();
                }
            } catch (Exception ex) {
                BookWriterTools.logException(this, "BW.ActivityBookListBase.checkUser", ex);
            }

            // Unlike its neighbours, the backup thread has no try block of its own. A failure here
            // is caught by the outer handler and skips every later step in onCreate.
            Thread backupThread = new Thread(new BackupTask(this));
            backupThread.setName("Backup");
            backupThread.setPriority(Thread.MIN_PRIORITY);
            backupThread.start();

            try {
                Thread collabUpdateThread = new Thread(new CheckCollaborationUpdatesTask(this));
                collabUpdateThread.setName("Check Collaboration Needing Updating");
                collabUpdateThread.setPriority(Thread.MIN_PRIORITY);
                collabUpdateThread.start();
            } catch (Exception ex) {
                BookWriterTools.logException(this, "BW.ActivityBookListBase.checkCollaborationUpdates", ex);
            }

            BookWriterTools.getSettingsFile(ActivityBookListBase.this, false);

            try {
                // The status task starts at normal priority whether or not a network is available.
                Thread t = new Thread(new SendStatusTask(ActivityBookListBase.this));
                t.setName("CheckForMessages");
                t.start();
            } catch (Exception ex) {
                BookWriterTools.logException(this, "BW.ActivityBookListBase.checkForMessages", ex);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.onCreate", ex);
        }
    }

    /**
     * Call after the content view is set, because every view is looked up here. If a view is
     * missing, the exception is logged and the rest of the setup is skipped.
     */
    protected final void setupData(Bundle savedInstanceState) {
        try {
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.ic_launcher);

            userProfileLayout = (RelativeLayout)findViewById(R.id.rl_user_profile);
            messagesButton = (ImageButton) findViewById(R.id.btnMessages);
            messageButton = (Button) findViewById(R.id.txtMessage);
            messageButton.setOnClickListener(new ExportButtonListener(this));
            userProfileLayout.setOnClickListener(new RefreshButtonListener(this));
            messagesButton.setOnClickListener(new SelectBookButtonListener(this));
            userNameView = (TextView)findViewById(R.id.user_name);
            userImageView = (ImageView)findViewById(R.id.user_image);

            // Set up the ViewPager with the sections adapter.
            if (findViewById(R.id.pager) != null) {
                pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
                viewPager = (ViewPager) findViewById(R.id.pager);
                viewPager.setAdapter(pagerAdapter);

                viewPager.setOnPageChangeListener(new BookPagerChangeListener(this));

                // On recreation, fragments restored under the single-pane container ids are
                // removed, because in this layout the pager adapter supplies the pages.
                if (savedInstanceState != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.book_list);
                    if (fragment != null)
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();

                    fragment = getSupportFragmentManager().findFragmentById(R.id.story_list);
                    if (fragment != null)
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            } else {
                // In single pane, fresh fragments replace the contents of both containers on every
                // call, including after recreation.
                singlePane = true;
                FragmentBookList bookList = new FragmentBookList();
                getSupportFragmentManager().beginTransaction().replace(R.id.book_list, bookList).commit();

                Fragment scrollingStoryFragment = new ExploreFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.story_list, scrollingStoryFragment).commit();

                // remove orphaned fragments
                if (savedInstanceState != null) {
                    // Any fragment whose f.getId() is neither book_list nor story_list is removed;
                    // null entries in the list are skipped.
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    // getFragments can return null when nothing has been added, which is why it is
                    // checked first.
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null) {
                                int id = f.getId();
                                if (id != R.id.book_list && id != R.id.story_list) {
                                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.setupData", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume so that name or avatar changes made elsewhere, such as in
        // Settings, show at once.
        showUserDetails();

        try {
            //check for new messages, asynchronously.  fire and forget.
            if (BookWriterTools.isNetworkAvailable(this)) {
                Thread t = new Thread(new CheckNewMessagesTask(this));
                t.setName("CheckNewMessages");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            } else {
                BookWriterTools.showNetworkNotConnected(this);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "ActivityBookListBase.checkNewMessages", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Errors are logged and the method still returns true, so the menu is shown even if only
        // partly set up.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            if (singlePane)
                getMenuInflater().inflate(R.menu.main_both, menu);
            else {
                // With a pager the menu depends on viewPager.getCurrentItem(): 0 gives the book
                // menu and anything else gives the stories menu.
                if (viewPager.getCurrentItem() == 0)
                    getMenuInflater().inflate(R.menu.main_book, menu);
                else
                    getMenuInflater().inflate(R.menu.main_stories, menu);
            }

            // Only the inflated menus that contain action_search get the searchable configuration
            // and the close listener.
            if (menu.findItem(R.id.action_search) != null) {
                // Associate searchable configuration with the SearchView
                SearchManager searchManager =
                        (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                SearchView searchView =
                        (SearchView) searchMenuItem.getActionView();
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));

                searchView.setOnCloseListener(new BookListSearchCloseListener(searchView, searchMenuItem));
            }

            // set the sort icon as appropriate
            try {
                // The first FragmentBookList found decides the icon. If none exists yet, the
                // stored order-by-name preference is used instead. For example, isManualOrder
                // returning true calls setSortIcon(true), which gives the sort_by_edited title.
                MenuItem sortIcon = menu.findItem(R.id.action_sort);
                if (sortIcon != null) {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    boolean foundFragment = false;
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null && f instanceof FragmentBookList) {
                                // set the icon based on the sort type for that fragment
                                setSortIcon(((FragmentBookList) f).isManualOrder(), sortIcon);
                                foundFragment = true;
                                break;
                            }
                        }
                    }

                    if (!foundFragment)
                        setSortIcon(MyApplication.isOrderBooksByName(this), sortIcon);
                }
            } catch (Exception ex) {
                BookWriterTools.logException(this, "BW.ActivityBookListBase.chooseSortIcon", ex);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.onCreateOptionsMenu", ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();

            if (id == R.id.action_feedback) {
                startActivity(new Intent(ActivityBookListBase.this, ActivityFeedback.class));
            } else if (id == R.id.action_import) {
                // Offers two import sources, a text file or an earlier export, in that order.
                String[] importSources = new String[]{getString(R.string.import_text_file), getString(R.string.import_from_export)};

                BookWriterTools.showMessageBoxWithList(this, getString(R.string.choose_import), importSources, new BookListDialogListener(this));
            }
            else if (id == R.id.action_unarchive) {
                try {
                    // Lists the books in the Deleted filter. The listener receives the same list
                    // the names were built from, in the same order.
                    final ArrayList<Book> deletedBooks = BookDatabaseHelper.getInstance(this).getBooks(BookFilter.Deleted);

                    if (deletedBooks.size() > 0) {
                        String[] deletedNames = BookWriterTools.toStringArray(deletedBooks.toArray());
                        String title = getString(R.string.choose_book);
                        getString(R.string.choose_book_unarchive);

                        BookWriterTools.showMessageBoxWithList(this, title, deletedNames, new UnarchiveBookListener(ActivityBookListBase.this, deletedBooks));
                    } else {
                        BookWriterTools.showMessageBox(this, getString(R.string.no_books_found), getString(R.string.no_books_found_restore_detail));
                    }
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "ActivityBookListBase.unarchiveBook", ex);
                }
            } else if (id == R.id.action_permanently_delete_book) {
                try {
                    final ArrayList<Book> deletedBooks = BookDatabaseHelper.getInstance(this).getBooks(BookFilter.Deleted);

                    if (deletedBooks.size() > 0) {
                        String[] deletedNames = BookWriterTools.toStringArray(deletedBooks.toArray());
                        String title = getString(R.string.choose_book);
                        getString(R.string.choose_book_unarchive);

                        BookWriterTools.showMessageBoxWithList(this, title, deletedNames, new PermanentDeleteListener(ActivityBookListBase.this, deletedBooks));
                    } else {
                        BookWriterTools.showMessageBox(this, getString(R.string.no_books_found), getString(R.string.no_books_found_delete_detail));
                    }
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "ActivityBookListBase.permanentlyDeleteBook", ex);
                }
            } else if (id == R.id.action_settings) {
                // Request code 1. Settings answering with result code 2 makes onActivityResult
                // restart this activity.
                startActivityForResult(new Intent(ActivityBookListBase.this, Settings.class), 1);
            } else if (id == R.id.action_help) {
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    HelpFragment dialog = new HelpFragment();
                    dialog.show(fm, "fragment_help");
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "BW.ActivityBookListBase.showHelp", ex);
                }
            }
            else if (id == R.id.action_refresh) {
                // refresh stories
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                // Every ExploreFragment currently attached is refreshed, not only the visible one.
                for (Fragment f : fragments) {
                    if (f != null && f instanceof ExploreFragment) {
                        ((ExploreFragment)f).refreshStories();
                    }
                }
            } else if (id == R.id.action_sort) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                // Each FragmentBookList flips its order, and invalidateOptionsMenu makes
                // onCreateOptionsMenu run again so the sort icon matches the new order.
                for (Fragment f : fragments) {
                    if (f != null && f instanceof FragmentBookList) {
                        ((FragmentBookList) f).toggleManualOrder((Context)this);
                        invalidateOptionsMenu();
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.onOptionsItemSelected", ex);
        }

        // The item is always passed on to the base class, even after a branch has handled it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item shows the order the user can switch to: true offers sorting by edited date with the
     * size icon, and false offers sorting by name.
     */
    private void setSortIcon(boolean orderByName, MenuItem menuItem){
        if (orderByName) {
            menuItem.setTitle(getString(R.string.sort_by_edited));
            menuItem.setIcon(R.drawable.ic_sort_size);
        } else {
            menuItem.setTitle(getString(R.string.sort_by_name));
            menuItem.setIcon(R.drawable.ic_menu_sort_alphabetically);
        }
    }

    public abstract void onItemSelected(StoryType type, String id);

    /**
     * Request codes used here: 1 for settings, 2636 to refresh online stories, 2639 to reload
     * books, and 2641 for the file chosen for import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Finishing and relaunching the same intent runs onCreate again, so the theme and
            // other settings are applied afresh.
            if (requestCode == 1 && resultCode == 2) { // settings request code, restart
                finish();
                startActivity(getIntent());
            } else if (requestCode == 2636) {
                try {
                    Fragment storiesFragment = null;

                    // The stories fragment sits in the story_list container in single pane, and on
                    // pager page 1 otherwise.
                    if (singlePane)
                        storiesFragment = getSupportFragmentManager().findFragmentById(R.id.story_list);
                    else
                        storiesFragment = pagerAdapter.getFragment(1);

                    if (storiesFragment != null && storiesFragment instanceof ExploreFragment)
                        ((ExploreFragment) storiesFragment).refreshList();
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "BW.ActivityBookListBase.onRefreshOnlineBooks", ex);
                }
            } else if (requestCode == 2639) { // refresh books
                reloadBooks();
            } else if (requestCode == 2641 && resultCode == Activity.RESULT_OK) { // importing book
                try {
                    // The URI path is checked on the file system. A path that does not exist gets
                    // the not-found toast through runOnUiThread, and missing data gets the same
                    // message directly.
                    if (data != null && data.getData() != null && data.getData().getPath() != null) {
                        String path = data.getData().getPath();
                        if (new File(path).exists())
                            onPathChosen(path);
                        else
                            runOnUiThread(new FileNotFoundToast(this));
                    } else {
                        Toast.makeText(this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    BookWriterTools.logException(this, "ActivityBookListBase.importBookFromTextFile", ex);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.onActivityResult", ex);
        }
    }

    static void chooseTextFileForImport(ActivityBookListBase base) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");
            base.startActivityForResult(intent, 2641);
        } catch (SecurityException ex) {
            Toast.makeText(base, base.getString(R.string.security_exception_cannot_get_file), Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(base, base.getString(R.string.cannot_get_file), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            BookWriterTools.logException(base, "ActivityBookListBase.chooseTextFileForImport", ex);
            Toast.makeText(base, base.getString(R.string.cannot_get_file), Toast.LENGTH_SHORT).show();
        }
    }

    static void importBook(ActivityBookListBase base) {
        try {
            // If nothing can be imported, the user sees a no-books message instead of an empty
            // list.
            ArrayList exportedBooks = BookWriterTools.listImportableBooks(base);

            if (exportedBooks.size() > 0) {
                String[] exportedNames = BookWriterTools.toStringArray(exportedBooks.toArray());
                String title = base.getString(R.string.choose_book);
                base.getString(R.string.choose_book_detail);

                BookWriterTools.showMessageBoxWithList(base, title, exportedNames, new BookImportClickListener(base, exportedBooks));
            } else {
                BookWriterTools.showMessageBox(base, base.getString(R.string.no_books_found), base.getString(R.string.no_books_found_import_detail));
            }
        } catch (Exception ex) {
            BookWriterTools.logException(base, "ActivityBookListBase.importBook", ex);
        }
    }

    public abstract void onAuthorSelected(String userId, String userName);

    /**
     * Finds the book list in the book_list container in single pane, or on pager page 0. If
     * neither holds a FragmentBookList, nothing happens.
     */
    protected final void reloadBooks() {
        Fragment fragment;
        if (singlePane)
            fragment = getSupportFragmentManager().findFragmentById(R.id.book_list);
        else
            fragment = pagerAdapter.getFragment(0);

        if (fragment != null && fragment instanceof FragmentBookList)
            ((FragmentBookList)fragment).refreshBooks();
    }

    public final boolean isSinglePane() {
        return singlePane;
    }

    /**
     * Lets code that holds only an activity reference redraw the user name and avatar.
     */
    static void updateUserDetails(ActivityBookListBase base) {
        base.showUserDetails();
    }

    private void showUserDetails() {
        try {
            // display user name if set
            if (MyApplication.isUserNameSet(this))
                userNameView.setText(MyApplication.getUserName(this));
            else
                userNameView.setText(getString(R.string.no_user_name_set));

            userImageView.setImageBitmap(MyApplication.getUserAvatar(this));
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.showUserDetails", ex);
        }
    }

    /**
     * It changes a view, so it must run on the main thread. A count of 3 shows the new-message
     * icon and sets hasNewMessages, while 0 or a negative count restores the plain icon and clears
     * the flag.
     */
    static void showNewMessages(ActivityBookListBase base, int newMessageCount) {
        try {
            if (newMessageCount > 0) {
                base.messagesButton.setImageResource(R.drawable.ic_message_new);
                base.hasNewMessages = true;
            } else {
                base.hasNewMessages = false;
                base.messagesButton.setImageResource(R.drawable.ic_message);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(base, "BW.ActivityBookListBase.showNewMessages", ex);
        }
    }

    public abstract void onPathChosen(String fileName);

    /**
     * Returns true at once if the stored copy of the book is already collaborative. Otherwise it
     * uploads the book under a new 64-character key. The integer the server returns is a status: 0
     * means success, and the collaboration fields and local record are saved; 1 means failure; 2
     * means one retry with firstTry false, so a second 2 returns false. Any other error code,
     * status or exception also gives false.
     */
    public static boolean collaborateBook(Activity activity, Book book, String userId, String password, String authorName, boolean firstTry) {
        try {
            BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
            Book dbBook = dbHelper.getBook(book.bookId);
            if (dbBook.isCollaborative())
                return true;
            else {
                String key = BookWriterTools.randomString(64);
                byte[] bytes = BookWriterTools.compressToBase64(book.toJson(activity).toString());
                // The compressed bytes are Base64 text, so decoding them as UTF-8 gives that text
                // back unchanged.
                String base64 = new String(bytes, "UTF-8");
                ObjectResult result = WebInterface.collaborationInsert(activity, userId, password,
                        key, book.name, base64, 0, 1, 1, book.storyId);

                if (result.code == ErrorCode.NoError) {
                    int collaborationId = ((Integer) result.value).intValue();
                    if (collaborationId == 0) {
                        // successful
                        book.collaborationId = key;
                        // The created and last-edited dates both start as now, and the version
                        // starts at 0 with the updated flag cleared.
                        book.collaborationCreatedDate = new Date();
                        book.collaborationOwnerUserId = userId;
                        book.collaborationOwnerUserName = authorName;
                        book.collaborationLastEditedDate = new Date();
                        book.collaborationLastEditedByUserId = userId;
                        book.collaborationLastEditedByUserName = authorName;
                        book.collaborationVersion = 0;
                        book.collaborationUpdated = false;
                        Date date = new Date();
                        // insert collaboration record
                        dbHelper.insertCollaboration(book.bookId, book.collaborationId, userId, authorName, 1, date, date, userId, authorName, 0, 1, 1);
                        return true;
                    } else if (collaborationId == 1) // collaboration failed
                        return false;
                    else if (collaborationId == 2) { // retry once
                        if (firstTry) {
                            return collaborateBook(activity, book, userId, password, authorName, false);
                        } else
                            return false;
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.ActivityBookListBase.collaborateBook", ex);
        }

        return false;
    }

    @Override
    public final void selectCategory(String category){
    }

    /**
     * Does nothing when userId is null. On NoError, the returned integer becomes the local
     * collaboration version, stamped with the current time and user, and the pending-update flag
     * is cleared. Any other result leaves the local record as it was.
     */
    static void saveCollaboration(ActivityBookListBase base, Book book, String userId, String password) {
        if (userId != null) {
            try {
                ObjectResult result = WebInterface.collaborationUpdate(base, userId, password, book.collaborationId,
                        book.name, book.toJsonString(base), book.storyId);

                if (result.code == ErrorCode.NoError) {
                    String userName = MyApplication.getUserName(base);
                    BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(base);
                    dbHelper.updateCollaborationVersion(book.bookId, ((Integer) result.value).intValue(), new GregorianCalendar(), userId, userName);
                    dbHelper.clearCollaborationUpdated(book.bookId);
                }
            } catch (Exception ex) {
                BookWriterTools.logException(base, "BW.ActivityBookListBase.saveCollaboration", ex);
            }
        }
    }

    public abstract void onMessagesStateChanged(boolean b);

    public abstract void onBooksChanged();

    public abstract void onStoriesChanged();

    /**
     * Compares the installed versionName, read as a float, with the stored float, which defaults
     * to 0 so a first run counts as new. The exact value is stored whenever it is higher, but true
     * is returned only when the two-decimal rounding differs. For example, stored 1.2 with
     * installed 1.21 gives 1.21 > 1.20, which is true, while installed 1.201 is stored but both
     * round to 1.20, so the result is false.
     */
    private boolean isNewVersion() {
        boolean isNewVersion = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String repVersion = "lastversion";

        // The UK symbols make the separator a dot on every device locale, so Float.parseFloat can
        // read the formatted text back.
        DecimalFormat f = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.UK));
        float oldVersion = prefs.getFloat(repVersion, 0);
        try {
            PackageInfo pinfo;
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A versionName that is not a plain number throws here. The exception is logged,
            // nothing is stored, and the result stays false.
            float newVersion = Float.parseFloat(pinfo.versionName);

            float oldVersionRounded = Float.parseFloat(f.format(oldVersion));
            float newVersionRounded = Float.parseFloat(f.format(newVersion));

            // save
            if (newVersion > oldVersion) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                editor.putFloat(repVersion, newVersion);
                editor.commit();
            }

            // show
            if (newVersionRounded > oldVersionRounded) {
                isNewVersion = true;
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityBookListBase.checkVersion", ex);
        }
        return isNewVersion;
    }
}
