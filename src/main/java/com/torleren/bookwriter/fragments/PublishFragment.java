/*
 * Shows a book's publishing screen. onCreateView inflates a light or dark layout and wires the
 * publish, unpublish and fix buttons. onResume reloads the book named by the "book_id" argument
 * and decides which missing-field cards appear and which buttons are enabled. Background work in
 * the same package reports back through handler, a PublishHandler, which updates the
 * package-private views and calls finishUploading to clear the uploading flag and hide the
 * spinner. updateCollaboration is a static helper that sends a collaborative book's JSON to the
 * server and records the returned version in the local database.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

public final class PublishFragment extends Fragment {
    /**
     * Loaded in onResume. It stays null before that, and if getBook returns null for bookId,
     * onResume leaves every view as inflated.
     */
    Book book = null;
    private int bookId;
    /**
     * Busy flag: set true when an unpublish is confirmed with network available, and reset only by
     * finishUploading.
     */
    boolean uploading = false;

    /**
     * These views are package-private so PublishHandler can switch each upload row between its
     * progress bar and a tick or error icon.
     */
    TableLayout publishingTable;
    TableRow uploadCoverRow;
    ImageView bookStatusIcon;
    ImageView coverStatusIcon;
    ProgressBar bookProgress;
    ProgressBar coverProgress;

    Button publishButton;
    Button unpublishButton;
    ProgressBar progressBar;
    private CardView userProfileCard;
    private Button fixUserProfileButton;
    private CardView synopsisCard;
    private Button fixSynopsisButton;
    private CardView categoryCard;
    private Button fixCategoryButton;
    private CardView languageCard;
    private Button fixLanguageButton;
    private CardView coverCard;
    private Button fixCoverButton;
    private CardView tagsCard;
    private Button fixTagsButton;

    /**
     * Handler's no-argument constructor binds to the looper of the thread that builds the
     * fragment, so handleMessage runs there; background jobs only post Messages to it.
     */
    Handler handler = new PublishHandler(this);

    /**
     * Ends a busy period. PublishHandler calls it on codes 0, 4, 5 and 6, and the publish and
     * unpublish paths call it directly when no network is found. The null check covers a spinner
     * that was never inflated or not found in the layout.
     */
    final void finishUploading() {
        uploading = false;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Each listener is created once per fragment and keeps a reference to it; the single
     * fixFieldClickListener instance is attached to five buttons in onCreateView.
     */
    private View.OnClickListener publishClickListener = new PushClickListener(this);

    private View.OnClickListener unpublishClickListener = new UnpublishPromptListener(this);

    private View.OnClickListener fixUserProfileClickListener = new FixUserProfileClickListener(this);
    private View.OnClickListener fixFieldClickListener = new FixFieldClickListener(this);

    /**
     * Does nothing unless the book is collaborative. On a NoError reply, the returned value is
     * stored as the new collaboration version together with the current time, user id and user
     * name, and then the local updated mark is cleared. Any other reply leaves the database
     * untouched. Exceptions are logged and swallowed, so the caller gets no signal of failure.
     */
    public static void updateCollaboration(Activity context, BookDatabaseHelper db, Book book,
                                           String userId, String password) {
        try {
            if (book.isCollaborative()) {
                ObjectResult result = WebInterface.collaborationUpdate(context,
                        userId, password, book.collaborationId, book.name,
                        book.toJsonString(context), book.storyId);
                if (result.code == ErrorCode.NoError) {
                    String authorName = MyApplication.getUserName(context);
                    db.updateCollaborationVersion(book.bookId, (int) result.value,
                            new GregorianCalendar(), userId, authorName);
                    db.clearCollaborationUpdated(book.bookId);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(context, "FragmentPublish.updateCollaboration", ex);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Both layouts must define every id looked up below. A missing id yields null, and the
            // first setOnClickListener on it throws, so the buttons after it are never wired.
            if (MyApplication.isLightTheme(getActivity()))
                view = inflater.inflate(R.layout.fragment_publish, container, false);
            else
                view = inflater.inflate(R.layout.fragment_publish_dark, container, false);

            publishButton = (Button) view.findViewById(R.id.btnPublish);
            unpublishButton = (Button) view.findViewById(R.id.btnUnpublish);
            userProfileCard = (CardView) view.findViewById(R.id.card_user_profile);
            categoryCard = (CardView) view.findViewById(R.id.card_category);
            languageCard = (CardView) view.findViewById(R.id.card_language);
            coverCard = (CardView) view.findViewById(R.id.card_book_cover);
            synopsisCard = (CardView) view.findViewById(R.id.card_synopsis);
            tagsCard = (CardView) view.findViewById(R.id.card_tags);
            fixUserProfileButton = (Button) view.findViewById(R.id.btn_fix_user_profile);
            fixCategoryButton = (Button) view.findViewById(R.id.btn_fix_category);
            fixLanguageButton = (Button) view.findViewById(R.id.btn_fix_language);
            fixCoverButton = (Button) view.findViewById(R.id.btn_fix_cover);
            fixSynopsisButton = (Button) view.findViewById(R.id.btn_fix_synopsis);
            fixTagsButton = (Button) view.findViewById(R.id.btn_fix_tags);
            publishingTable = (TableLayout) view.findViewById(R.id.tl_publishing);
            uploadCoverRow = (TableRow) view.findViewById(R.id.tr_uploading_cover);
            bookProgress = (ProgressBar) view.findViewById(R.id.progress_upload_book);
            coverProgress = (ProgressBar) view.findViewById(R.id.progress_upload_cover);
            bookStatusIcon = (ImageView) view.findViewById(R.id.upload_book_status);
            coverStatusIcon = (ImageView) view.findViewById(R.id.upload_cover_status);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            publishButton.setOnClickListener(publishClickListener);
            unpublishButton.setOnClickListener(unpublishClickListener);

            fixUserProfileButton.setOnClickListener(fixUserProfileClickListener);
            fixCategoryButton.setOnClickListener(fixFieldClickListener);
            fixLanguageButton.setOnClickListener(fixFieldClickListener);
            fixCoverButton.setOnClickListener(fixFieldClickListener);
            fixSynopsisButton.setOnClickListener(fixFieldClickListener);
            fixTagsButton.setOnClickListener(fixFieldClickListener);

        } catch (Exception ex) {
            // On failure the exception is logged, and the view is returned as it stands, possibly
            // null.
            BookWriterTools.logException(getActivity(), "BW.FragmentPublish.onCreateView", ex);
        }

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        try {
            // Without arguments or without the "book_id" key, nothing is loaded and the views keep
            // their inflated state.
            if (getArguments() == null)
                return;
            if (!getArguments().containsKey("book_id"))
                return;

            bookId = getArguments().getInt("book_id");

            BookDatabaseHelper db = BookDatabaseHelper.getInstance(getActivity());
            // The book is read again on every resume, so changes saved while the fragment was
            // paused show up when it returns.
            book = db.getBook(bookId);

            // The book is loaded before this check. Views are touched only when isAdded() is true
            // and isDetached() is false.
            if (!isAdded())
                return;
            if (isDetached())
                return;

            Activity context = null;
            try {
                context = getActivity();
                if (book != null) {
                    // The profile card and the publish button are linked: without a user name the
                    // card is shown and publishing is disabled, whatever canPublish would say.
                    if (MyApplication.isUserNameSet(context)) {
                        userProfileCard.setVisibility(View.GONE);
                        if (book.canPublish(context))
                            publishButton.setEnabled(true);
                        else
                            publishButton.setEnabled(false);
                    } else {
                        userProfileCard.setVisibility(View.VISIBLE);
                        publishButton.setEnabled(false);
                    }

                    // Each missing-field card is shown when its value is null or empty. Only tags
                    // are trimmed, so tags of "  " count as missing while a synopsis of "  " does
                    // not.
                    if (book.synopsis != null && !book.synopsis.equals(""))
                        synopsisCard.setVisibility(View.GONE);
                    else
                        synopsisCard.setVisibility(View.VISIBLE);

                    if (book.category != null && !book.category.equals(""))
                        categoryCard.setVisibility(View.GONE);
                    else
                        categoryCard.setVisibility(View.VISIBLE);

                    if (book.language != null && !book.language.equals(""))
                        languageCard.setVisibility(View.GONE);
                    else
                        languageCard.setVisibility(View.VISIBLE);

                    if (book.tags != null && !book.tags.trim().equals(""))
                        tagsCard.setVisibility(View.GONE);
                    else
                        tagsCard.setVisibility(View.VISIBLE);

                    if (book.hasCoverImage())
                        coverCard.setVisibility(View.GONE);
                    else
                        coverCard.setVisibility(View.VISIBLE);

                    // A story id means the book is already on the server, so the publish button is
                    // relabelled to republish and unpublish depends on canUnpublish. Without a
                    // story id, unpublish stays disabled and the label is left as inflated.
                    if (book.hasStoryId()) {
                        if (book.canUnpublish(context))
                            unpublishButton.setEnabled(true);
                        else
                            unpublishButton.setEnabled(false);

                        publishButton.setText(R.string.action_republish_book);
                    } else
                        unpublishButton.setEnabled(false);

                    String title = context.getString(R.string.publishing) + " : " + book.name;
                    // The cast assumes an AppCompatActivity host. If the cast fails, or the action
                    // bar is null, the inner catch logs the error under showData, after the cards
                    // and buttons have already been set.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    ActionBar actionBar = activity.getSupportActionBar();
                    actionBar.setTitle(title);
                }
            } catch (Exception ex) {
                BookWriterTools.logException(context, "BW.FragmentPublish.showData", ex);
            }
        } catch (Exception ex) {
            // This outer catch covers failures in reading the arguments and loading from the
            // database, which happen before any view is touched.
            BookWriterTools.logException(getActivity(), "BW.FragmentPublish.onResume", ex);
        }
    }

}
