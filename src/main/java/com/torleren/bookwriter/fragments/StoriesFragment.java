/*
 * Searches for stories and users matching a query, tags, author name and user id, and shows both
 * in one list of rows. Each setter stores its value and calls refreshStories, which clears the
 * adapter and starts a StoriesRefresher thread. That thread calls getStories, which queries the
 * web service, writes the stories and users fields and posts a coded message to messageHandler.
 * displayStories then groups those fields into rows of columns sized from the screen width and
 * builds a StoryOrUserAdapter. The fields are thus shared between the worker thread and the UI
 * thread, and listener points to the host activity only between onAttach and onDetach.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.activities.ActivityStoriesSearchBase;
import com.torleren.bookwriter.adapters.StoryOrUserAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.StoryResult;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Fragment that searches for stories and users and shows the results in a list.
 */
public final class StoriesFragment extends Fragment {

    /**
     * Both are written only by getStories after a fully successful search and read by
     * displayStories; null means no search has succeeded yet, while an empty list means a search
     * found nothing.
     */
    ArrayList stories = null;
    ArrayList users = null;
    /**
     * Comes from the SEARCH argument or from setSearchQuery; getStories needs more than two
     * characters after trimming before it searches.
     */
    String searchQuery = null;
    /**
     * Holds uppercased, trimmed tags added through addTag, and is sent with every story search.
     */
    ArrayList tags = new ArrayList<>();
    /**
     * authorName and userId are extra filters passed as the last two arguments of storyGetSearch;
     * this userId is separate from the userId parameter of getStories, which StoriesRefresher
     * supplies.
     */
    String authorName = "";
    String userId = "";

    // The fragment's ListView
    ListView listView;
    private ProgressBar progressBar;
    Button filtersButton;

    /**
     * Receives the result messages that getStories and StoriesRefresher send from the worker
     * thread.
     */
    Handler messageHandler = new SearchHandler(this);

    /**
     * One shared do-nothing instance; listener falls back to it in onDetach.
     */
    private static StoriesActionListener defaultListener = new NullCallbacks();
    StoriesActionListener listener = defaultListener;

    /**
     * All seven listeners wrap this fragment and are handed to StoryOrUserAdapter in
     * displayStories.
     */
    private View.OnClickListener storyClickListener = new SearchStoryClickListener(this);
    private View.OnClickListener subscribeClickListener = new SearchSubscribeClickListener(this);
    private View.OnClickListener filterClickListener = new FilterClickListener(this);
    private View.OnClickListener userClickListener = new SearchCategoryClickListener(this);
    View.OnClickListener searchClickListener = new SearchReviewClickListener(this);
    View.OnClickListener tagClickListener = new UserClickListener(this);
    ActionListener storyActionListener = new SearchAvatarListener(this);

    // Reads the search string passed in the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an arguments bundle, searchQuery stays null and getStories answers with code 4
        // instead of searching.
        if (getArguments() != null) {
            if (getArguments().containsKey("SEARCH")) {
                searchQuery = getArguments().getString("SEARCH");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Builds the fragment's view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        View fragment = inflater.inflate(R.layout.fragment_stories, container, false);

        // Find the list and the controls in the fragment layout
        listView = (ListView)fragment.findViewById(android.R.id.list);
        filtersButton = (Button)fragment.findViewById(R.id.btnFilters);
        progressBar = (ProgressBar)fragment.findViewById(R.id.progressBar);

        // Removes the list's divider so rows sit directly on one another.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        filtersButton.setOnClickListener(filterClickListener);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = null;

        try {
            activity = getActivity();

            // With a saved state and lists still held in fields, the list is rebuilt with no fetch.
            // Otherwise a fresh network load starts.
            if (savedInstanceState != null && (stories != null || users != null)) {
                displayStories();
            } else {
                loadStories();
            }

            // Set after the first load has been started; every scroll event then posts a
            // ScrollButtonsUpdater.
            listView.setOnScrollListener(new StoriesScrollListener(this));

        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.onViewCreated", ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof StoriesActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Keeps the activity as the active callbacks until onDetach swaps back to the default.
        listener = (StoriesActionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the default dummy implementation.
        listener = defaultListener;
    }

    /**
     * Number of story columns: the display width, halved in single-pane layouts, converted to
     * density-independent units and divided by the cover width, rounded down. For example, width
     * 1440, density 2 and cover width 120 in single pane give 1440 / 2 / 2 / 120 = 3. Returns 1
     * when not added or on an exception.
     */
    private int getNumBooksWide() {
        Activity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                int divisor = 1;

                if (activity instanceof ActivityBookListBase) {
                    if (((ActivityBookListBase) activity).isSinglePane()) {
                        divisor = 2;
                    }
                }

                return (int) Math.floor(BookWriterTools.getDisplayWidth(activity)
                        / divisor / BookWriterTools.getDensity(activity) / BookWriterTools.getCoverWidth());
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "FragmentStories.getNumBooksWide", ex);
        }

        return 1;
    }

    /**
     * Number of user columns: display width in density-independent units divided by 150, rounded
     * to nearest. For example, 360 units gives 2.4, so 2 columns; 1 is returned when not added or
     * on an exception.
     */
    private int getNumBooksWideByDensity() {
        Activity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                return Math.round(BookWriterTools.getDisplayWidth(activity)
                        / BookWriterTools.getDensity(activity) / 150.0F);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "FragmentStories.getNumBooksWide", ex);
        }

        return 1;
    }

    /**
     * Entry point for a fresh load from onViewCreated; it shows the progress bar before checking
     * the network.
     */
    public void loadStories() {
        Activity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                if (activity != null) {
                    // Load the stories and display them.
                    showLoading();

                    // When offline, the not-connected toast is shown and the progress bar is hidden
                    // again right away, so no fetch starts.
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        refreshStories();
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);

                        hideLoading();
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.getSavedStories", ex);
        }
    }

    /**
     * Clearing the adapter first removes stale rows while the new search runs. The worker thread
     * starts only when listView exists, so a setter called before onCreateView only stores its
     * value and starts no search.
     */
    private void refreshStories() {
        Activity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                showLoading();

                if (listView != null) {
                    listView.setAdapter(null);

                    if (isAdded() && !isDetached()) {
                        Thread getStoriesThread = new Thread(new StoriesRefresher(this));
                        getStoriesThread.setName("RefreshStories");
                        getStoriesThread.start();
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.refreshStories", ex);
        }
    }

    // Searches for stories and users matching the search query and hands the result to the handler.
    final void getStories(String userId) {
        // Runs on the worker thread. Messages sent: arg1 4 when the query is too short, arg1 1
        // with arg2 2 on success, and arg1 0 with an array of the error code and a message string
        // on failure.
        if (isAdded() && !isDetached()) {
            Activity activity = getActivity();

            if (activity != null) {
                try {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        Message message = messageHandler.obtainMessage();

                        // For example, "ab " trims to two characters and gets code 4, while "abc"
                        // goes on to search.
                        if (searchQuery == null || searchQuery.trim().length() <= 2) {
                            message.arg1 = 4;
                            messageHandler.sendMessage(message);
                        } else {
                            // Replace search string with comma separated string.
                            String[] keywordArray = searchQuery.split(" ");
                            String keywords = "";

                            // Empty tokens from repeated spaces are skipped: "red  fox" splits
                            // into "red", "", "fox" and becomes "red,fox".
                            for (String keyword : keywordArray) {
                                if (!keyword.equals("")) {
                                    if (keywords.equals("")) {
                                        keywords = keyword;
                                    } else {
                                        keywords += "," + keyword;
                                    }
                                }
                            }

                            // The userId parameter identifies the app user, while this.userId is
                            // the user filter set through setUserId.
                            ListResult storiesResult = WebInterface.storyGetSearch(
                                    activity, userId, keywords, tags, authorName, this.userId);

                            ListResult usersResult = null;
                            ArrayList<Story> stories = null;
                            ArrayList<Story> filteredStories = null;

                            // Users are searched only after the story search succeeds, and local
                            // stories are read from the database only for the version comparison
                            // below.
                            if (storiesResult.code == ErrorCode.NoError) {
                                // Get the list of stories we have on the device so we can compare versions.
                                stories = BookDatabaseHelper.getInstance(activity).getStories();

                                usersResult = WebInterface.userSearch(activity, userId, searchQuery.trim());

                                if (usersResult.code == ErrorCode.NoError) {
                                    // Only this filtered list is kept; if the user search fails,
                                    // filteredStories stays null and is never stored.
                                    filteredStories = (ArrayList<Story>) BookWriterTools.filterUnderEighteen(activity, storiesResult.items);
                                    for (Story story : filteredStories) {
                                        // For each result, local stories are scanned for the same
                                        // storyId, stopping at the first match, so the cost is
                                        // results times local stories.
                                        for (Story localStory : stories) {
                                            if (story.storyId.equals(localStory.storyId)) {
                                                // The copy on the server is newer than the one on the device.
                                                if (story.version > localStory.version) {
                                                    // For example, server version 5 against local
                                                    // version 4 calls markSynced; equal versions leave
                                                    // the story as it is.
                                                    story.markSynced();
                                                }

                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // The fields change only when both searches succeed, so a failed
                            // search keeps the previous lists for the next displayStories.
                            if (storiesResult.code == ErrorCode.NoError && usersResult != null && usersResult.code == ErrorCode.NoError) {
                                this.stories = filteredStories;
                                users = usersResult.items;
                                message.arg1 = 1;
                                message.arg2 = 2;
                            } else {
                                message.arg1 = 0;
                                // The handler receives the error code first and the localized
                                // message second.
                                message.obj = new Object[]{storiesResult.code, activity.getString(R.string.error_getting_stories)};
                            }

                            messageHandler.sendMessage(message);
                        }
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        hideLoading();
                    }
                } catch (Exception ex) {
                    BookWriterTools.logException(activity, "BW.FragmentStories.getStories", ex);
                }
            }
        }
    }

    // Groups the stories and users into rows and shows them in the list.
    final void displayStories() {
        // Rebuilds the adapter from the stories and users fields while keeping the current scroll
        // position.
        Activity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                if (activity != null) {
                    // Save the scroll position.
                    int lastTop = 0;
                    int firstVisible = 0;

                    try {
                        // If the list cannot report its position, the rebuilt list starts from the
                        // top, at 0 and 0.
                        firstVisible = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        lastTop = (v == null) ? 0 : v.getTop();
                    } catch (IllegalStateException ignored) {
                    }

                    // Stories fill rows of numColsStory items and users fill rows of numColsUser
                    // items; a partial last row is kept, so 7 stories with 3 columns give rows of
                    // 3, 3 and 1. Users always start a new row because row is emptied after the
                    // stories are flushed.
                    ArrayList<StoryResult[]> rows = new ArrayList<>();

                    ArrayList<StoryResult> row = new ArrayList<>();
                    int numColsStory = getNumBooksWide();
                    int numColsUser = getNumBooksWideByDensity();

                    // With both lists null, only the message is shown and the current adapter is
                    // left unchanged.
                    if (stories == null && users == null) {
                        TextView txtMessage = (TextView)getView().findViewById(R.id.txtMessage);
                        txtMessage.setVisibility(View.VISIBLE);
                        txtMessage.setText(activity.getString(R.string.no_stories_or_users));
                    } else {

                        if (stories != null && stories.size() > 0) {
                            for (Iterator itDB = stories.iterator(); itDB.hasNext(); ) {
                                final Story story = (Story)itDB.next();

                                row.add(new StoryResult(story));

                                if (row.size() == numColsStory) {
                                    rows.add(row.toArray(new StoryResult[0]));
                                    row = new ArrayList<>();
                                }
                            }

                            if (row.size() > 0) {
                                rows.add(row.toArray(new StoryResult[0]));
                                row = new ArrayList<>();
                            }
                        }

                        if (users != null && users.size() > 0) {
                            for (Iterator itDB = users.iterator(); itDB.hasNext(); ) {
                                final User user = (User)itDB.next();

                                row.add(new StoryResult(user));

                                if (row.size() == numColsUser) {
                                    rows.add(row.toArray(new StoryResult[0]));
                                    row = new ArrayList<>();
                                }
                            }

                            if (row.size() > 0) {
                                rows.add(row.toArray(new StoryResult[0]));
                            }
                        }

                        // The theme picks light or dark row layouts, and the boolean passed to the
                        // adapter is true for the dark theme.
                        if (MyApplication.isLightTheme(getActivity())) {
                            listView.setAdapter(new StoryOrUserAdapter(
                                    activity, R.layout.lv_story, R.layout.lv_user, false, rows, storyClickListener, subscribeClickListener, userClickListener, searchClickListener, tagClickListener, numColsStory, numColsUser, storyActionListener));
                        } else {
                            listView.setAdapter(new StoryOrUserAdapter(
                                    activity, R.layout.lv_story_dark, R.layout.lv_user_dark, true, rows, storyClickListener, subscribeClickListener, userClickListener, searchClickListener, tagClickListener, numColsStory, numColsUser, storyActionListener));
                        }

                        // Restore the scroll position.
                        try {
                            listView.setSelectionFromTop(firstVisible, lastTop);
                        } catch (IllegalStateException ignored) {
                        }

                        TextView txtMessage = (TextView)getView().findViewById(R.id.txtMessage);

                        // Lists that exist but are both empty still show the no-results message
                        // above an empty adapter.
                        if ((stories == null || stories.size() == 0) && (users == null || users.size() == 0)) {
                            txtMessage.setVisibility(View.VISIBLE);
                            txtMessage.setText(
                                    activity.getString(R.string.no_stories_or_users));
                        } else {
                            txtMessage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.displayStories", ex);
        }
    }

    /**
     * Each of the following setters changes one search input and runs a new search at once.
     */
    public void setSearchQuery(String searchString) {
        this.searchQuery = searchString;
        refreshStories();
    }

    public ArrayList getTags() {
        return tags;
    }

    public void removeTag(String tag) {
        // ArrayList.remove matches with equals, so the tag must be given in its stored uppercase
        // form.
        this.tags.remove(tag);
        refreshStories();
    }

    /**
     * Tags are compared case-insensitively: with FOX stored, adding fox shows the duplicate toast
     * and no search runs.
     */
    public void addTag(Activity activity, String tag) {
        // Check if a duplicate is already there. If it isn't, go ahead and add it.
        boolean duplicate = false;

        for (String t : (ArrayList<String>) tags) {
            if (t.toUpperCase(Locale.getDefault()).equals(tag.toUpperCase(Locale.getDefault()))) {
                duplicate = true;
            }
        }

        if (duplicate) {
            Toast.makeText(activity, activity.getString(R.string.duplicate_tag), Toast.LENGTH_SHORT).show();
        } else {
            // Tags are stored uppercased and trimmed, the form removeTag must match.
            tag = tag.toUpperCase(Locale.getDefault()).trim();

            tags.add(tag);
            refreshStories();
        }
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
        refreshStories();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        refreshStories();
    }

    /**
     * progressBar is null until onCreateView has run, so calls made earlier do nothing.
     */
    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // Asks the search activity to show the profile of the given user.
    final void loadUserProfile(String userId, String userName) {
        // A null userId does nothing, and the profile opens only when the host is an
        // ActivityStoriesSearchBase.
        if (userId != null) {
            FragmentActivity activity = null;

            try {
                if (isAdded() && !isDetached()) {
                    activity = getActivity();

                    if (activity instanceof ActivityStoriesSearchBase) {
                        ((ActivityStoriesSearchBase) activity).showUserProfile(userId, userName);
                    }
                }
            } catch (Exception ex) {
                BookWriterTools.logException(activity, "FragmentStory.loadUserProfile", ex);
            }
        }
    }
}
