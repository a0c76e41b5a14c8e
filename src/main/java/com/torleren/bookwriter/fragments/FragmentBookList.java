/*
 * Shows the local books as a list of rows, several book covers per row, and keeps them in step
 * with the server's collaborations. refreshBooks loads non-deleted books from the database, merges
 * in rating data from remoteBooks, groups books into rows and rebuilds the adapter. On resume a
 * CollaborationUpdateChecker thread fetches the remote collaborations and analyseCollaborations
 * sorts them into missing, outdated and orphaned items; the first two are offered in dialogs run
 * on the UI thread and orphans are removed at once. Worker threads ask for a refresh by sending
 * refreshHandler a message with arg1 = 1, and user actions reach the hosting activity through the
 * BookListCallbacks it must implement.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.adapters.BookAdapter;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.ImageKind;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.ContextMenuTagHolder;
import com.torleren.bookwriter.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public final class FragmentBookList extends Fragment {
   /**
    * Books loaded by refreshBooks with BookFilter.NotDeleted; analyseCollaborations compares the
    * server list against this list.
    */
   ArrayList books;
   /**
    * When non-null, holds Story objects whose rating and subscriber figures refreshBooks copies
    * onto matching books.
    */
   ArrayList remoteBooks;
   private ListView listView;
   private FloatingActionButton floatingButton;
   /**
    * When false, refreshBooks sorts the books with Collections.sort; when true, the database order
    * is kept.
    */
   private boolean manualOrder;

   public FragmentBookList() {
      this.books = null;
      this.remoteBooks = null;
      this.manualOrder = true;
      // Starts with the no-op callbacks so calls made before onAttach do nothing instead of
      // failing on null.
      this.callbacks = DEFAULT_CALLBACKS;
      // -1 means no row is checked; onSaveInstanceState only writes the position when it differs
      // from -1.
      this.activatedPosition = -1;
      this.newBookListener = new BookClickListener(this);
      this.publishClickListener = new PublishClickListener(this);
      this.ratingsClickListener = new RatingsClickListener(this);
      // Background tasks post messages to this handler to have the list refreshed.
      this.refreshHandler = new MessageHandler(this);
   }

   private static BookListCallbacks DEFAULT_CALLBACKS = new NullBookListCallbacks();
   BookListCallbacks callbacks;
   private int activatedPosition;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   private View.OnClickListener newBookListener;
   private View.OnClickListener publishClickListener;
   private View.OnClickListener ratingsClickListener;

   @Override
   public void onResume() {
      super.onResume();
      // Reloads from the database first so the checker thread compares against the current books.
      this.refreshBooks();
      if (isAdded() && !isDetached() && this.getActivity() != null) {
         // The server call runs on its own thread to keep network work off the UI thread.
         Thread thread = new Thread(new CollaborationUpdateChecker(this));
         thread.setName("RefreshCollaborations");
         thread.start();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.list_with_floating_button, container, false);
      this.listView = (ListView) rootView.findViewById(android.R.id.list);
      this.floatingButton = (FloatingActionButton) rootView.findViewById(R.id.floating_button);
      // Divider and divider height are both cleared so book rows sit flush against each other.
      this.listView.setDivider(null);
      this.listView.setDividerHeight(0);
      this.floatingButton.setOnClickListener(this.newBookListener);
      return rootView;
   }

   Handler refreshHandler;

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Restores the checked row from a saved state before the list is reloaded.
      if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
         int acposition = savedInstanceState.getInt("activated_position");
         if (acposition == -1) {
            this.listView.setItemChecked(this.activatedPosition, false);
         } else {
            this.listView.setItemChecked(acposition, true);
         }

         this.activatedPosition = acposition;
      }

      // Read before refreshBooks so the first load uses the stored ordering preference.
      this.manualOrder = MyApplication.isOrderBooksByName(this.getActivity());
      this.refreshBooks();
      // Ratings are only worth fetching if at least one book has a story id; the loop stops at the
      // first such book.
      boolean needRatings = false;
      if (this.books != null) {
         Iterator iterator = this.books.iterator();

         while (iterator.hasNext()) {
            Book book = (Book) iterator.next();
            if (book.hasStoryId()) {
               needRatings = true;
               break;
            }
         }
      }

      if (needRatings) {
         FragmentActivity activity = null;

         try {
            if (this.isAdded() && !this.isDetached()) {
               activity = this.getActivity();
               // The ratings thread is only started when a network is available, so offline
               // launches make no request.
               if (activity != null && BookWriterTools.isNetworkAvailable(activity)) {
                  Thread thread = new Thread(new LoadUserTask(this));
                  thread.setName("GetMyStoryRatings");
                  thread.start();
               }
            }
         } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentBookList.getRatings", e);
         }
      }

   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Fails early so a host that does not implement BookListCallbacks is caught at attach time
      // rather than on a later click.
      if (!(activity instanceof BookListCallbacks)) {
         throw new IllegalStateException("Activity must implement fragment\'s callbacks.");
      } else {
         this.callbacks = (BookListCallbacks) activity;
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Swapping back to the no-op callbacks means clicks after detaching cannot reach the old
      // activity.
      this.callbacks = DEFAULT_CALLBACKS;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.activatedPosition != -1) {
         outState.putInt("activated_position", this.activatedPosition);
      }

   }

   /**
    * Works out how many covers fit across the list from the display width in density-independent
    * units divided by the cover height. Example: width 1080 in single-pane mode is halved to 540,
    * density 3 gives 180, and a cover height of 80 gives floor(2.25) = 2 books per row. Any result
    * below 1, an exception, or a detached fragment all yield 1.
    */
   private int getBooksPerRow() {
      FragmentActivity activity = null;

      try {
         if (this.isAdded() && !this.isDetached()) {
            activity = this.getActivity();
            int divisor = 1;
            if (activity instanceof ActivityBookListBase) {
               ActivityBookListBase activityBookList = (ActivityBookListBase) activity;
               if (activityBookList.isSinglePane()) {
                  divisor = 2;
               }
            }

            float width = BookWriterTools.getDisplayWidth(activity) / (float) divisor;
            float densityScaleFactor = BookWriterTools.getDensity(activity);
            float scaledWidth = width / densityScaleFactor;
            int nbooks = (int) Math.floor((double) (scaledWidth / BookWriterTools.getCoverHeight()));
            return nbooks <= 0 ? 1 : nbooks;
         }
      } catch (Exception e) {
         BookWriterTools.logException(activity, "FragmentBookList.getNumBooksWide", e);
      }

      return 1;
   }

   /**
    * Rebuilds the adapter from the database on every call, keeping the scroll position by saving
    * the first visible index and its top offset before and restoring them after.
    */
   public void refreshBooks() {
      if (this.isAdded() && !this.isDetached()) {
         FragmentActivity activity = null;

         try {
            activity = this.getActivity();
            BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
            this.books = dbh.getBooks(BookFilter.NotDeleted);
            int index = this.listView.getFirstVisiblePosition();
            View v = this.listView.getChildAt(0);
            // With an empty list there is no child view, so the offset falls back to 0.
            int top = v == null ? 0 : v.getTop();
            ArrayList adapterBooks = new ArrayList();
            ArrayList rowBooks = new ArrayList();
            if (!this.manualOrder) {
               Collections.sort(this.books);
            }

            // Books are collected into rows of this size; e.g. five books at two per row give rows
            // of 2, 2 and 1.
            int booksPerRow = this.getBooksPerRow();
            Iterator bookIterator = this.books.iterator();

            while (bookIterator.hasNext()) {
               Book book = (Book) bookIterator.next();
               if (this.remoteBooks != null) {
                  Iterator storyIterator = this.remoteBooks.iterator();

                  while (storyIterator.hasNext()) {
                     Story story = (Story) storyIterator.next();
                     // Matches a book to a remote story by storyId; books without a storyId never
                     // match.
                     if (book.storyId != null && book.storyId.equals(story.storyId)) {
                        boolean changed = false;
                        // This check has to come before numRatings is overwritten below, otherwise
                        // the counts would already be equal and the new-rating date would never be
                        // set.
                        if (book.numRatings != story.numRatings) {
                           changed = true;
                           book.ratingLastNewDate = new Date();
                        }

                        if (book.averageRating != story.averageRating) {
                           changed = true;
                           book.averageRating = story.averageRating;
                        }

                        if (book.numRatings != story.numRatings) {
                           changed = true;
                           book.numRatings = story.numRatings;
                        }

                        if (book.subscribers != story.subscribers) {
                           changed = true;
                           book.subscribers = story.subscribers;
                        }

                        // Only writes to the database when at least one figure differed, so
                        // unchanged books cost no update.
                        if (changed) {
                           dbh.updateBook(book, false);
                        }
                     }
                  }
               }

               rowBooks.add(book);
               if (rowBooks.size() == booksPerRow) {
                  Book[] row = (Book[]) rowBooks.toArray(new Book[0]);
                  adapterBooks.add(row);
                  rowBooks = new ArrayList();
               }
            }

            // Adds the last, partly filled row so leftover books are not dropped.
            if (rowBooks.size() > 0) {
               adapterBooks.add((Book[]) rowBooks.toArray(new Book[0]));
            }

            int layoutId = R.layout.lv_book;
            boolean darkTheme = false;
            // Picks the dark row layout and flag together so the adapter's drawing matches the
            // theme.
            if (!MyApplication.isLightTheme(activity)) {
               layoutId = R.layout.lv_book_dark;
               darkTheme = true;
            }

            this.listView.setAdapter(new BookAdapter(activity, this, layoutId, darkTheme, adapterBooks, this.newBookListener, this.publishClickListener, this.ratingsClickListener, booksPerRow));
            this.listView.setSelectionFromTop(index, top);
            this.listView.requestLayout();
            this.listView.invalidate();
         } catch (Exception e) {
            BookWriterTools.logException(activity, "FragmentBookList.refreshBooks", e);
         }
      }

   }

   /**
    * Forwards the publish request to the hosting activity; while detached the no-op callbacks
    * swallow it.
    */
   static void publishBook(FragmentBookList fragment, Book book) {
      fragment.callbacks.onPublishBook(book.bookId);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      try {
         // The menu info is expected to be a ContextMenuTagHolder whose view carries the Book as
         // its tag; the menu chosen depends on whether the book is collaborative.
         ContextMenuTagHolder holder = (ContextMenuTagHolder) menuInfo;
         Book book = (Book) holder.view.getTag();
         MenuInflater inflater = this.getActivity().getMenuInflater();
         if (book.isCollaborative()) {
            inflater.inflate(R.menu.context_book_collaboration, menu);
         } else {
            inflater.inflate(R.menu.context_book_not_collaboration, menu);
         }
      } catch (Exception e) {
         BookWriterTools.logException(this.getActivity(), "BW.FragmentBookList.onCreateContextMenu", e);
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      if (this.isAdded() && !this.isDetached()) {
         FragmentActivity activity = null;

         try {
            activity = this.getActivity();
            ContextMenuTagHolder holder = (ContextMenuTagHolder) item.getMenuInfo();
            Book book = null;
            // The tag is only used when it is a Book, so book stays null for any other tag.
            if (holder.view.getTag() != null && holder.view.getTag() instanceof Book) {
               book = (Book) holder.view.getTag();
            }

            if (item.getItemId() == R.id.action_rename_book) {
               EditText text = (EditText) LayoutInflater.from(activity).inflate(R.layout.edittext, (ViewGroup) null, false);
               text.setText(book.name);
               text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
               // The same 50-character limit is applied when creating a new book.
               int maxLength = 50;
               text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
               BookWriterTools.showMessageBoxForText(activity, activity.getString(R.string.rename_book), activity.getString(R.string.new_book_name), text, new RenameBookDialogListener(this, text, book));
               // Selecting the whole current name lets the user type over it directly.
               text.setSelection(0, book.name.length());
               return true;
            } else if (item.getItemId() == R.id.action_delete_book) {
               try {
                  // Any exception while building the archive dialog is ignored and the item still
                  // counts as handled.
                  BookWriterTools.showYesNoDialog(activity, activity.getString(R.string.archive_book) + " : " + book.name, activity.getString(R.string.archive_book_detail), true, new DeleteBookDialogListener(this, book), null);
               } catch (Exception ignored) {
               }

               return true;
            } else if (item.getItemId() == R.id.action_collaborate) {
               // Falls through to the default handling below once the callback has run.
               this.callbacks.onCollaborateBook(book.bookId);
            } else {
               return super.onContextItemSelected(item);
            }
         } catch (Exception e) {
            BookWriterTools.logException(activity, "BookWriter - onContextItemSelected", e);
         }
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Shows a text dialog for the new book's name; CreateBookDialogListener receives the EditText
    * to read the name when the dialog is confirmed.
    */
   static void createNewBook(FragmentBookList fragment) {
      Activity activity = null;

      try {
         if (fragment.isAdded() && !fragment.isDetached()) {
            activity = fragment.getActivity();
            EditText text = (EditText) LayoutInflater.from(activity).inflate(R.layout.edittext, (ViewGroup) null, false);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            BookWriterTools.showMessageBoxForText(activity, activity.getString(R.string.new_book), activity.getString(R.string.new_book_name), text, new CreateBookDialogListener(fragment, text));
         }
      } catch (Exception e) {
         BookWriterTools.logException(activity, "BW.FragmentBookList.createNewBook", e);
      }

   }

   /**
    * Forwards to the hosting activity, or to the no-op callbacks when detached.
    */
   static void showReviews(FragmentBookList fragment, Book book) {
      fragment.callbacks.onShowReviews(book);
   }

   // Compares the server's collaborations with the local books: collects the ones missing locally,
   // the ones with a newer remote version, and local collaborative books no longer on the server.
   static void analyseCollaborations(FragmentBookList fragment, ArrayList collaborations) {
      // Runs on the checker thread, so dialogs are pushed to the UI thread with runOnUiThread
      // while the orphan clean-up runs here.
      FragmentActivity activity = null;

      try {
         if (!fragment.isAdded() || fragment.isDetached()) {
            return;
         }

         activity = fragment.getActivity();
         ArrayList missingCollaborations = new ArrayList();
         ArrayList oldCollaborations = new ArrayList();
         ArrayList orphans = new ArrayList();
         BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
         ArrayList existingCollaborations = dbh.getCollaborations();
         Iterator collaborationIterator = collaborations.iterator();

         while (collaborationIterator.hasNext()) {
            Collaboration remoteCollaboration = (Collaboration) collaborationIterator.next();
            boolean found = false;
            Iterator bookIterator = fragment.books.iterator();

            while (bookIterator.hasNext()) {
               Book localBook = (Book) bookIterator.next();
               if (remoteCollaboration.collaborationId.equals(localBook.collaborationId)) {
                  found = true;
                  // A newer server version pairs the remote collaboration with its local book for
                  // the sync prompt; equal or older versions are left alone.
                  if (remoteCollaboration.version > localBook.collaborationVersion) {
                     oldCollaborations.add(new UpdateItem(remoteCollaboration, localBook));
                  }
                  break;
               }
            }

            // A collaboration id already recorded in the database is not offered again even when
            // its book is not in the list, for example because the book is filtered out as
            // deleted.
            if (!found) {
               Iterator existingIterator = existingCollaborations.iterator();

               while (existingIterator.hasNext()) {
                  String existingId = (String) existingIterator.next();
                  if (remoteCollaboration.collaborationId.equals(existingId)) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  missingCollaborations.add(remoteCollaboration);
               }
            }
         }

         Iterator localIterator = fragment.books.iterator();

         while (localIterator.hasNext()) {
            Book localBook = (Book) localIterator.next();
            // Only collaborative books can be orphans; a local collaborative book is orphaned when
            // its collaborationId appears nowhere in the server list.
            if (localBook.isCollaborative()) {
               boolean onServer = false;
               Iterator remoteIterator = collaborations.iterator();

               while (remoteIterator.hasNext()) {
                  Collaboration collaboration = (Collaboration) remoteIterator.next();
                  if (collaboration.collaborationId.equals(localBook.collaborationId)) {
                     onServer = true;
                     break;
                  }
               }

               if (!onServer) {
                  orphans.add(localBook);
               }
            }
         }

         int missingCount = missingCollaborations.size();
         // The import prompt has its own try so a failure to show it is logged and the sync prompt
         // and orphan handling still run.
         if (missingCount > 0) {
            try {
               activity.runOnUiThread(new MissingCollaborationsPrompt(fragment, activity, missingCollaborations));
            } catch (Exception e) {
               BookWriterTools.logException(activity, "BW.FragmentBookList.highlightMissingCollaborations", e);
            }
         }

         if (oldCollaborations.size() > 0) {
            activity.runOnUiThread(new SyncCollaborationsPrompt(fragment, activity, oldCollaborations));
         }

         if (orphans.size() > 0) {
            // Orphans are removed without asking the user.
            fragment.deleteCollaborations(activity, orphans);
         }
      } catch (Exception e) {
         BookWriterTools.logException(activity, "BW.FragmentBookList.analyseCollaborations", e);
      }

   }

   /**
    * Starts the importer on a named worker thread because it makes one server request per
    * collaboration.
    */
   static void importMissingCollaborations(FragmentBookList fragment, Activity activity, ArrayList collaborations) {
      Thread thread = new Thread(new CollaborationImporter(fragment, activity, collaborations));
      thread.setName("Import Collaborations");
      thread.start();
   }

   /**
    * Hands the list of UpdateItem pairs to UpdateCollaborationsTask on a separate thread.
    */
   static void updateCollaborations(FragmentBookList fragment, Activity activity, ArrayList updates) {
      try {
         Thread thread = new Thread(new UpdateCollaborationsTask(fragment, activity, updates));
         thread.setName("Updating Collaborations");
         thread.start();
      } catch (Exception e) {
         BookWriterTools.logException(activity, "BW.FragmentBookList.updateCollaborations", e);
      }

   }

   /**
    * Deletes the collaboration record for each given book, then asks for a refresh through
    * refreshHandler since this can run on a worker thread.
    */
   private void deleteCollaborations(Activity activity, ArrayList books) {
      try {
         BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
         Iterator iterator = books.iterator();

         while (iterator.hasNext()) {
            Book book = (Book) iterator.next();
            dbh.deleteCollaboration(book.bookId);
         }

         Message message = this.refreshHandler.obtainMessage();
         message.arg1 = 1;
         this.refreshHandler.sendMessage(message);
      } catch (Exception e) {
         BookWriterTools.logException(activity, "BW.FragmentBookList.deleteCollaborations", e);
      }

   }

   /**
    * Fetches the cover stored under "<collaborationId>.jpg" and saves it as
    * "BookCover<bookId>.jpg". A null bitmap skips the save and any exception is ignored, so a
    * missing cover never interrupts the caller.
    */
   static void saveCollaborationCover(Activity activity, Book book) {
      try {
         Bitmap bitmap = WebInterface.loadImage(String.valueOf(book.collaborationId) + ".jpg", ImageType.Collaboration);
         if (bitmap != null) {
            String fileName = "BookCover" + String.valueOf(book.bookId) + ".jpg";
            BookWriterTools.saveImage(activity, ImageKind.COVER_IMAGE, bitmap, fileName);
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Runs CollaborateBookTask on its own named thread.
    */
   static void collaborateBook(FragmentBookList fragment, Book book) {
      Thread thread = new Thread(new CollaborateBookTask(fragment, book));
      thread.setName("CollaborateBook");
      thread.start();
   }

   /**
    * Flips the ordering, refreshes the list, then stores the new value with setOrderBooksByName,
    * the same setting onViewCreated reads back with isOrderBooksByName.
    */
   public void toggleManualOrder(Context context) {
      this.manualOrder = !this.manualOrder;
      this.refreshBooks();
      boolean currentOrder = this.manualOrder;
      MyApplication.setOrderBooksByName(context, currentOrder);
   }

   public boolean isManualOrder() {
      return this.manualOrder;
   }
}
