/*
 * Paid-edition book list screen. On creation it detects the free edition and, unless the user has
 * opted out, offers to import its books. It also copies covers and recordings out of the old
 * shared folders once, with completion recorded through MyApplication. The import is a round trip:
 * loadFreeVersionScreen opens the free edition's export screen with request code 4743, and
 * onActivityResult stores the returned JSON books and the account details. The remaining overrides
 * turn base-class callbacks into intents for other screens.
 */
package com.torleren.bookwriter.paid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.activities.ActivityMessagesBase;
import com.torleren.bookwriter.fragments.StoryType;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBookList extends ActivityBookListBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_list);
        setupData(savedInstanceState);

        // check whether free version installed
        boolean freeVersionInstalled = false;
        try
        {
            // This is an explicit component in the free edition's package; queryIntentActivities
            // returns an empty list when that package is absent, so a size above zero means it is
            // installed, and any exception leaves the flag false.
            Intent i = new Intent();
            i.setClassName("com.torleren.bookwriter", "com.torleren.bookwriter.ActivityBookList");
            int _size = getPackageManager().queryIntentActivities(i, 0).size();
            if (_size > 0) freeVersionInstalled = true;
        }
        catch (Exception _ex)
        {
            // do nothing
        }

        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The default is true, so the import prompt appears on every start until
            // stopImportCheck stores false.
            boolean checkedImport = preferences.getBoolean("CHECKEDIMPORT", true);
            if (freeVersionInstalled && checkedImport)
                showUserDetails();
        }
        catch (Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityBookList.checkImport", ex);
        }

        // copy covers and recordings from the old folders
        // The finished flag is set true only after every copy step succeeds. Any early return or
        // exception leaves it false.
        try
        {
            boolean paidCopyFinished = MyApplication.isPaidCopyFinished(this);
            if (!paidCopyFinished)
            {
                File newCoverFolder = BookWriterTools.getCoversFolder(this);
                if (!newCoverFolder.exists())
                {
                    if (!newCoverFolder.mkdirs())
                    {
                        BookWriterTools.logMessage(this, "ActivityBookList.copyFromOldFolder", "Could not create new cover Folder");
                        // Returning here ends onCreate with the finished flag unset, so the copy
                        // is attempted again the next time the screen is created.
                        return;
                    }
                }
                boolean copied = BookWriterTools.copyFolder(this, BookWriterTools.getSharedCoversFolder(), newCoverFolder);
                if (!copied)
                {
                    BookWriterTools.logMessage(this, "ActivityBookList.copyFromOldFolder", "Data not copied successfully");
                    return;
                }

                // The new recording folder is taken as the parent of chapter 1's recording file,
                // and the old one as the parent of the default recording file.
                File newRecordingFolder = BookWriterTools.getRecordingFile(this, 1).getParentFile();
                File oldRecordingFolder = BookWriterTools.getDefaultRecordingFile().getParentFile();
                // A missing old recording folder is not treated as a failure: the copy is skipped
                // and the finished flag is still set.
                if (oldRecordingFolder.exists())
                {
                    copied = BookWriterTools.copyFolder(this, oldRecordingFolder, newRecordingFolder);
                    if (!copied)
                    {
                        BookWriterTools.logMessage(this, "ActivityBookList.copyFromOldFolder", "Data not copied successfully");
                        return;
                    }
                }

                MyApplication.setPaidCopyFinished(this, true);
            }
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "ActivityBookList.copyFromOldFolder", _ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Only the import item is handled here; every other item falls through to the base class
        // below.
        switch (item.getItemId())
        {
            case R.id.action_import_from_free:
                showUserDetails();
                handled = true;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void showUserDetails()
    {
        String title = this.getString(R.string.import_books);
        String message = this.getString(R.string.import_books_detail);

        ImportBooksClickListener _ik = new ImportBooksClickListener(this);
        BookListDialogClickListener clickListener = new BookListDialogClickListener(this);

        // The dialog is given ImportBooksClickListener and BookListDialogClickListener as its two
        // button listeners.
        BookWriterTools.showYesNoDialog(this, title, message, false, _ik, clickListener);
    }

    // opens the export screen of the free version to import its books
    static void loadFreeVersionScreen(ActivityBookList list)
    {
        try
        {
            Intent i = new Intent();
            i.setClassName("com.torleren.bookwriter", "com.torleren.bookwriter.ActivityExportBooks");
            // The export screen is probed first so that a free edition without it gets the
            // not-up-to-date toast rather than an exception.
            if (list.getPackageManager().queryIntentActivities(i, 0).size() > 0)
                list.startActivityForResult(i, 4743);
            else
                Toast.makeText(list, list.getString(R.string.free_version_not_uptodate), Toast.LENGTH_SHORT).show();
        }
        catch (ActivityNotFoundException _ex)
        {
            Toast.makeText(list, list.getString(R.string.free_version_not_uptodate), Toast.LENGTH_SHORT).show();
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(list, "BW.ActivityBookList.loadFreeVersionScreen", _ex);
        }
    }

    // the import prompt no longer shows on start
    static void stopImportCheck(ActivityBookList list)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(list).edit();
        editor.putBoolean("CHECKEDIMPORT", false);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, such as 2639 and 2636 used below, are left to the base class via
        // the super call above.
        if (requestCode == 4743)
        {
            // A result code of 1 (Activity.RESULT_FIRST_USER) from the free edition counts as
            // success; any other code, including a cancel, shows the error toast.
            if (resultCode == 1)
            {
                if (data.hasExtra("EXTRA_EXPORT_BOOKS"))
                {
                    try
                    {
                        String _data = data.getStringExtra("EXTRA_EXPORT_BOOKS");
                        JSONArray _books = new JSONArray(_data);
                        BookDatabaseHelper bdh = BookDatabaseHelper.getInstance(this);
                        // Each array element becomes a Book and is imported in turn; if one fails
                        // to parse, the books before it stay imported and the credentials, toast
                        // and stopImportCheck are all skipped.
                        for (int i = 0; i < _books.length(); i++)
                        {
                            JSONObject _book = _books.getJSONObject(i);
                            Book _b = new Book(this, _book);
                            bdh.importBook(_b);
                        }

                        String _userId = data.getStringExtra("EXTRA_EXPORT_USERID");
                        String _password = data.getStringExtra("EXTRA_EXPORT_PASSWORD");
                        String _userName = data.getStringExtra("EXTRA_EXPORT_USERNAME");
                        // The free edition's user id, user name and password are copied over, so
                        // the account carries across with the books.
                        MyApplication.setUserId(this, _userId);
                        MyApplication.setUserNameWithFlag(this, _userName, true);
                        MyApplication.setPassword(this, _password);

                        Toast.makeText(this, getString(R.string.books_imported), Toast.LENGTH_SHORT).show();

                        reloadBooks();
                        // Only a fully successful import turns off the start-up prompt.
                        stopImportCheck(this);
                    }
                    catch (Exception _ex)
                    {
                        BookWriterTools.logException(this, "BW.ActivityBookList.loadFreeVersionScreen", _ex);
                    }
                }
                else
                    Toast.makeText(this, getString(R.string.no_books_found_in_free_version), Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, getString(R.string.error_retrieving_books_from_free_version), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onShowReviews(Book book)
    {
        Intent intent = new Intent(this, ActivityReviews.class);
        // The review screen gets the numeric "book_id" here, whereas showReviews passes a
        // "STORY_ID" string.
        intent.putExtra("book_id", book.bookId);
        startActivity(intent);
    }

    @Override
    public final void onPublishBook(int bookId)
    {
        Intent intent = new Intent(ActivityBookList.this, ActivityPublish.class);
        intent.putExtra("book_id", bookId);
        startActivity(intent);
    }

    @Override
    public final void onCollaborateBook(int bookId)
    {
        Intent intent = new Intent(ActivityBookList.this, ActivityCollaborate.class);
        intent.putExtra("book_id", bookId);
        startActivity(intent);
    }

    @Override
    public final void showReviews(String storyId)
    {
        Intent intent = new Intent(this, ActivityReviews.class);
        intent.putExtra("STORY_ID", storyId);
        startActivity(intent);
    }

    @Override
    public final void onBooksChanged()
    {
        Intent intent = new Intent(ActivityBookList.this, ActivityMyProfile.class);
        startActivity(intent);
    }

    @Override
    public final void onMessagesStateChanged(boolean areUnreadMessages)
    {
        Intent intent = new Intent(this, ActivityMessages.class);
        intent.putExtra(ActivityMessagesBase.EXTRA_NEW_MESSAGES, areUnreadMessages);
        startActivity(intent);
    }

    @Override
    public final void onItemSelected(StoryType type, String category)
    {
        Intent intent = new Intent(this, ActivityStories.class);
        intent.putExtra("STORYTYPE", type.value);
        intent.putExtra("CATEGORY", category);
        startActivity(intent);
    }

    @Override
    public final void onAuthorSelected(String authorId, String authorName)
    {
        try
        {
            Intent intent = new Intent(this, ActivityAuthorStories.class);
            intent.putExtra("USER_ID", authorId);
            intent.putExtra("USER_NAME", authorName);
            startActivity(intent);
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BWPaid.ActivityBookList.startAuthorStoriesActivity", _ex);
        }
    }

    @Override
    public final void onPathChosen(String path)
    {
        Intent intent = new Intent(this, ActivityImportBook.class);
        intent.putExtra("FILENAME", path);
        // Both the import screen and the chapter list use request code 2639; their results go to
        // the base class.
        startActivityForResult(intent, 2639);
    }

    @Override
    public final void onStoriesChanged()
    {
        try
        {
            Intent intent = new Intent(this, ActivityNominateBOTW.class);
            startActivity(intent);
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BWPaid.ActivityBookList.startActivityForBOTW", _ex);
        }
    }

    @Override
    public final void onItemSelected(int bookId)
    {
        Intent intent = new Intent(ActivityBookList.this, ActivityChapterList.class);
        intent.putExtra("book_id", bookId);
        startActivityForResult(intent, 2639);
    }

    @Override
    public final void searchStories(final String storyId, String userId, boolean isName, boolean force)
    {
        Intent _details = new Intent(this, ActivityStory.class);
        _details.putExtra("STORY_ID", storyId);
        _details.putExtra("USER_ID", userId);
        _details.putExtra("UPDATE_AVAILABLE_ID", isName);
        // When force or isName is true, the story screen is opened for a result with request code
        // 2636, which the base class handles; otherwise it is a plain start.
        if (force || isName)
            startActivityForResult(_details, 2636);
        else
            startActivity(_details);
    }
}
