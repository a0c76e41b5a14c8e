/*
 * Displays one online story list in a ListView and reloads it whenever the category, tags or
 * search text change. refreshAllStories and the setters reach refreshStories, which empties the
 * list and starts StoryTypeRefreshTask on a worker thread. getStories queries WebInterface for the
 * list type, stores the filtered result in stories and posts the outcome to messageHandler, whose
 * code-1 handling shows the list through displayStories. displayStories merges each online story
 * with its locally stored copy and groups the stories into rows of getNumBooksWide covers for a
 * StoryAdapter. The host activity must implement StoriesActionListener, and each entry point first
 * checks that the fragment is added and not detached.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.activities.ActivityStoriesBase;
import com.torleren.bookwriter.adapters.StoryAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows online stories of one StoryType, filtered by category, tags and search text, laid out as
 * list rows of several covers each.
 */
public final class StoryTypeFragment extends Fragment {

    /**
     * Holds no state, so one shared instance serves every fragment while it is detached.
     */
    private static StoriesActionListener noOpListener = new NoOpStoriesListener();
    /**
     * Only assigned in onCreate, so one fragment instance keeps one list type for its whole life.
     */
    StoryType storyType;
    /**
     * category and searchQuery start empty rather than null and are passed straight to the
     * WebInterface queries.
     */
    String category = "";
    /**
     * Assigned in onCreateView. The methods that use it run inside try blocks that log any
     * exception.
     */
    ListView listView;
    Button filtersButton;
    /**
     * Stays null until a load succeeds or saved state restores it; displayStories builds no
     * adapter while it is null.
     */
    ArrayList
            stories = null;
    /**
     * Holds Strings upper-cased with the default locale; addTag keeps them unique regardless of
     * case.
     */
    ArrayList
            tags = new ArrayList();
    String searchQuery = "";
    /**
     * Starts as the shared no-op listener and holds the host activity only between onAttach and
     * onDetach, so click handlers can call it without a null check.
     */
    StoriesActionListener listener = noOpListener;

    private ProgressBar progressBar;
    /**
     * Survives recreation through the "activated_position" key in saved state.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Holds a StoryTypeStoryClickListener. displayStories passes it to StoryAdapter as the first
     * of four row listeners.
     */
    private View.OnClickListener userClickListener = new StoryTypeStoryClickListener(
            this);
    /**
     * Holds a StoryTypeSubscribeClickListener, passed to StoryAdapter as the second row listener.
     */
    private View.OnClickListener reviewClickListener = new StoryTypeSubscribeClickListener(
            this);
    View.OnClickListener storyClickListener = new StoryTypeUserClickListener(
            this);

    /**
     * Attached to filtersButton in onCreateView.
     */
    private View.OnClickListener filterClickListener = new StoryTypeFilterClickListener(
            this);
    /**
     * Holds the category listener, so a click routed through the adapter's third listener slot
     * sends the clicked view's String tag to selectCategory.
     */
    private View.OnClickListener subscribeListener = new StoryTypeCategoryClickListener(
            this);
    /**
     * Holds a StoryTypeReviewClickListener, passed to StoryAdapter as the fourth row listener.
     */
    View.OnClickListener unsubscribeListener = new StoryTypeReviewClickListener(
            this);
    /**
     * Receives results posted from worker threads so list updates happen on the UI thread.
     */
    Handler messageHandler = new StoriesMessageHandler(this);
    /**
     * One instance serves every row of the adapter, and each avatar request it receives starts its
     * own thread.
     */
    ActionListener avatarRequestListener = new StoryTypeAvatarListener(
            this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are optional; without STORYTYPE, storyType stays null, which getStories
        // treats as top rated.
        if (getArguments() != null) {
            if (getArguments().containsKey("STORYTYPE")) {
                // fromOrdinal returns null for a number no StoryType has, which leaves storyType
                // null just as if the argument were missing.
                this.storyType = StoryType.fromOrdinal(getArguments().getInt(
                        "STORYTYPE"));
            }
            if (getArguments().containsKey("CATEGORY")) {
                // A CATEGORY argument replaces the empty default, whatever its value.
                this.category = getArguments().getString("CATEGORY");
            }
        }
    }


    /**
     * Adds nothing to the superclass. Setup happens in onCreate, onCreateView and onViewCreated.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_stories,
                container, false);
        listView = (ListView) view.findViewById(android.R.id.list);

        filtersButton = (Button) view.findViewById(R.id.btnFilters);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Remove the standard dividers between list items
        listView.setDivider(null);
        // Height 0 as well, so no gap remains where the dividers were.
        listView.setDividerHeight(0);

        // Attach event handlers
        filtersButton.setOnClickListener(this.filterClickListener);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same pattern recurs in most methods here: activity is declared before the try so
        // logException gets the activity when it was obtained, and null otherwise.
        Activity activity = null;
        try {
            activity = getActivity();
            // With saved state the list is rebuilt from the saved stories and no network request
            // is made, unless no list was saved.
            if (savedInstanceState != null) {
                // Restore the selected list item and the stories
                if (savedInstanceState
                        .containsKey("activated_position")) {
                    int pos = savedInstanceState
                            .getInt("activated_position");
                    // An invalid saved position clears the previous check instead of checking
                    // position -1.
                    if (pos == ListView.INVALID_POSITION) {
                        listView.setItemChecked(activatedPosition,
                                false);
                    } else {
                        listView.setItemChecked(pos, true);
                    }
                    activatedPosition = pos;
                }
                if (savedInstanceState
                        .containsKey("mStories")) {
                    // May restore null if stories were null when saved; they are then loaded
                    // again.
                    stories = (ArrayList) savedInstanceState
                            .getSerializable("mStories");
                }
                if (stories == null)
                    refreshAllStories();
                else
                    displayStories();
            } else {
                // No saved state, so load the stories
                refreshAllStories();
            }
            // Installed only if the steps above did not throw, because an exception jumps straight
            // to the catch.
            listView.setOnScrollListener(new ScrollListener(
                    this));

        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.onViewCreated", e);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its
        // callbacks.
        if (!(activity instanceof StoriesActionListener)) {
            // Failing here at attach time gives a clear error instead of a ClassCastException at
            // the first callback.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        listener = (StoriesActionListener) activity;
    }

    @Override
    public final void onDetach() {
        // After detach, callbacks go to the no-op listener, so late clicks and messages call
        // nothing on the old activity.
        super.onDetach();
        // Reset the active callbacks interface to the dummy
        // implementation.
        listener = noOpListener;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Activity activity = null;
        try {
            activity = getActivity();
            // super is called inside the try, so if it fails, both puts below are skipped and the
            // failure is only logged.
            super.onSaveInstanceState(outState);
            // Only a real position is saved; when absent, onViewCreated leaves the list's checked
            // state alone.
            if (activatedPosition != ListView.INVALID_POSITION) {
                // Serialize and persist the activated item
                // position.
                outState.putInt("activated_position",
                        activatedPosition);
            }
            // Saved even when null; ArrayList is Serializable, so it fits in the Bundle.
            outState.putSerializable("mStories", stories);
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentStories.onSaveInstanceState",
                    e);
        }
    }

    /**
     * Covers per row. Example: 1080 px wide, density 3, one pane, cover width 100 gives floor(1080
     * / 1 / 3 / 100) = 3. Falls back to 1 when the check fails or anything throws.
     */
    private int getNumBooksWide() {
        Activity activity = null;
        try {
            // Ensure the fragment is still attached to the
            // activity
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Two panes share the display width
                int panes = 1;
                // In a two-pane layout this list gets only half the display width.
                if (activity instanceof ActivityBookListBase
                        && !((ActivityBookListBase) activity).isSinglePane()) {
                    // Only an ActivityBookListBase that reports more than one pane halves the
                    // width. Any other host counts as one pane.
                    panes = 2;
                }
                // With two panes, the same 1080 px, density 3 and cover width 100 give floor(1080
                // / 2 / 3 / 100) = floor(1.8) = 1 cover per row.
                return (int) Math.floor(BookWriterTools
                        .getDisplayWidth(activity) / panes
                        / BookWriterTools.getDensity(activity)
                        / BookWriterTools.getCoverWidth());
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "FragmentStories.getNumBooksWide", e);
        }
        return 1;
    }

    /**
     * Public entry point for a full reload: it checks connectivity first and otherwise does what
     * refreshStories does. The tag, search and category setters call refreshStories directly and
     * skip this connectivity check.
     */
    public final void refreshAllStories() {
        Activity activity = null;
        try {
            // Ensure the fragment is still attached to the
            // activity
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                if (activity != null) {
                    showProgress();
                    // Offline, the not-connected toast is shown and the progress bar hidden again,
                    // so no request is started.
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        refreshStories();
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        hideProgress();
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.refreshAllStories", e);
        }
    }

    /**
     * Empties the list at once, so the old rows disappear while the new request runs. The
     * attachment check is repeated just before the thread starts.
     */
    private void refreshStories() {
        Activity activity = null;
        try {
            // Ensure the fragment is still attached to the
            // activity
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                // Shown again here because the setters reach this method without going through
                // refreshAllStories.
                showProgress();
                // Clear currently displayed stories
                listView.setAdapter(null);
                // Do not refresh the stories if we are no
                // longer attached
                // to the activity
                if (isAdded() && !isDetached()) {
                    // The request runs on its own thread; results return through messageHandler.
                    Thread thread = new Thread(new StoryTypeRefreshTask(
                            this));
                    thread.setName("RefreshStories");
                    thread.start();
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.refreshStories", e);
        }
    }

    // Loads the stories of the current story type and reports the result to the message handler
    static void getStories(StoryTypeFragment fragment, String userId) {
        // Only the request and parsing happen here; UI changes go through messageHandler or
        // runOnUiThread.
        if (fragment.isAdded() && !fragment.isDetached()) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                try {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        // obtainMessage returns a message already targeted at messageHandler. The
                        // same message carries either the success or the error outcome.
                        Message message = fragment.messageHandler.obtainMessage();
                        ListResult response;
                        // Any other storyType, including null, requests top-rated stories.
                        if (fragment.storyType == StoryType.Latest) {
                            // All three queries receive the same tags, search text and category,
                            // so only the endpoint depends on the type.
                            response = WebInterface.storyGetLatestCreated(activity, userId,
                                    fragment.tags, fragment.searchQuery, fragment.category);
                        } else if (fragment.storyType == StoryType.Popular) {
                            response = WebInterface.storyGetPopular(activity, userId,
                                    fragment.tags, fragment.searchQuery, fragment.category);
                        } else {
                            response = WebInterface.storyGetTopRated(activity, userId,
                                    fragment.tags, fragment.searchQuery, fragment.category);
                        }
                        // Only NoError replaces stories. On any error code, the previously loaded
                        // list stays in the field.
                        if (response.code == ErrorCode.NoError) {
                            // stories is replaced before the message is sent, so displayStories
                            // sees the new list when it handles code 1.
                            fragment.stories = BookWriterTools.filterUnderEighteen(activity, response.items);
                            // arg1 is 1 for success and 0 for failure. arg2 is set to 2 only on
                            // success.
                            message.arg1 = 1;
                            message.arg2 = 2;
                        } else {
                            // Code 0 carries {ErrorCode, message text} in obj.
                            message.arg1 = 0;
                            message.obj = new Object[]{response.code,
                                    activity.getString(R.string.error_getting_stories)};
                        }
                        fragment.messageHandler.sendMessage(message);
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        // hideProgress changes a view, so it is posted to the UI thread.
                        activity.runOnUiThread(new ReloadStoriesTask(fragment));
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the web request, is only logged. No
                    // message is sent in that case, so messageHandler receives nothing.
                    BookWriterTools.logException(activity,
                            "BW.FragmentStories.getStories", e);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it alters the next query without
     * triggering a reload.
     */
    public final ArrayList getTags() {
        return tags;
    }

    /**
     * Removing a tag that is not present changes nothing but still reloads the list.
     */
    public final void removeTag(String tag) {
        // remove matches with equals, so the tag must be given in its stored upper-cased, trimmed
        // form. For example, "fantasy" does not remove "FANTASY".
        this.tags.remove(tag);
        refreshStories();
    }

    @SuppressWarnings("unchecked")
    public final void addTag(Activity activity, String tag) {
        boolean duplicateFound = false;
        // Both sides are upper-cased with the default locale, so "Fantasy" and "FANTASY" count as
        // duplicates.
        for (String tagValue : (ArrayList<String>) this.tags) {
            if (tagValue.toUpperCase(
                    Locale.getDefault()).equals(
                    tag.toUpperCase(Locale.getDefault()))) {
                duplicateFound = true;
            }
        }
        // A duplicate only shows the toast. tags and the displayed list stay untouched.
        if (duplicateFound) {
            Toast.makeText(
                    activity,
                    activity.getString(R.string.duplicate_tag),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Stored upper-cased and trimmed: " fantasy " becomes "FANTASY".
            tag = tag.toUpperCase(Locale.getDefault()).trim();
            // Appended at the end, so the tags reach WebInterface in the order they were added.
            this.tags.add(tag);
            refreshStories();
        }
    }

    /**
     * Every change of search text reloads at once.
     */
    public final void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        refreshStories();
    }

    /**
     * Every change of category reloads at once.
     */
    public final void setCategory(String category) {
        this.category = category;
        refreshStories();
    }

    private void showProgress() {
        // progressBar is null until the view is created; before that, these calls do nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also called by the static subscribe helpers when offline. It must run on the UI thread
     * because it changes a view.
     */
    final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread. It rebuilds the whole adapter from stories on every call while
     * keeping the current scroll position.
     */
    @SuppressWarnings("unchecked")
    final void displayStories() {
        Activity activity = null;
        try {
            // Ensure the fragment is still attached to the
            // activity
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                if (activity != null) {
                    // Capture the first and top positions so the
                    // list position can be restored after the
                    // adapter is replaced
                    int firstPosition = 0;
                    int top = 0;
                    // The first child's top offset lets a partly scrolled row return to the same
                    // pixel position.
                    try {
                        firstPosition = listView
                                .getFirstVisiblePosition();
                        // getChildAt(0) is the first row on screen, which belongs to
                        // firstPosition. null means the list has no rows yet, so the offset stays
                        // 0.
                        View view = listView.getChildAt(0);
                        if (view == null) {
                            top = 0;
                        } else {
                            top = view.getTop();
                        }
                    } catch (IllegalStateException e) {

                    }

                    // Each element is a Story[] holding one row's stories. Only the last row may
                    // be shorter than numPerGroup.
                    ArrayList groups = new ArrayList();
                    ArrayList storiesInGroup = new ArrayList();
                    // Number of books across for each line
                    int numPerGroup = getNumBooksWide();

                    // When stories is null, no database lookup happens and no adapter is built.
                    // The else branch below only shows the message view.
                    if (stories != null) {
                        // Local stories are read once per call, so the matching below works on a
                        // single snapshot.
                        BookDatabaseHelper helper = BookDatabaseHelper
                                .getInstance(activity);
                        ArrayList localStories = helper
                                .getStories();
                        if (stories != null) {
                            // An empty list skips grouping and leaves groups empty, so the adapter
                            // gets no rows and the message view is shown.
                            if (stories.size() > 0) {
                                // Example: 7 stories with 3 per row give rows of 3, 3 and 1
                                // stories.
                                for (Story story : (ArrayList<Story>) stories) {
                                    // Match up with local
                                    // (cached) stories
                                    Story localStory = StoryTypeFragment
                                            .findMatchingStory(
                                                    localStories, story);
                                    // Stories already stored locally are shown from the local
                                    // copy, and the database is written only when one of the
                                    // listed fields differs.
                                    if (localStory != null) {
                                        // Update the local story if the
                                        // online values have changed
                                        if (story.subscribers != localStory.subscribers
                                                || story.averageRating != localStory.averageRating
                                                || story.numRatings != localStory.numRatings
                                                || !BookWriterTools.stringsEqual(story.narration, localStory.narration)
                                                || !BookWriterTools.stringsEqual(story.script, localStory.script)
                                                || !BookWriterTools.stringsEqual(story.userName, localStory.userName)
                                                || !BookWriterTools.stringsEqual(story.language, localStory.language)
                                                || !BookWriterTools.stringsEqual(story.synopsis, localStory.synopsis)
                                                || !BookWriterTools.stringsEqual(story.title, localStory.title)) {
                                            // Online values overwrite the local object in place.
                                            // Because that same object is added to the row, the
                                            // row shows the refreshed values.
                                            localStory.subscribers = story.subscribers;
                                            localStory.averageRating = story.averageRating;
                                            localStory.numRatings = story.numRatings;
                                            localStory.narration = story.narration;
                                            localStory.script = story.script;
                                            localStory.userName = story.userName;
                                            localStory.language = story.language;
                                            localStory.synopsis = story.synopsis;
                                            localStory.title = story.title;
                                            helper.updateStory(localStory);
                                        }
                                        // Use the local story
                                        // instead of the online version
                                        storiesInGroup.add(localStory);
                                    } else {
                                        // Stories not stored locally are shown as they came from
                                        // the query, after filterUnderEighteen.
                                        storiesInGroup.add(story);
                                    }
                                    // Ensure no more stories
                                    // than can be displayed per line of
                                    // results are added to
                                    // each line collection
                                    if (storiesInGroup.size() == numPerGroup) {
                                        // toArray with a zero-length Story array allocates a new
                                        // Story[] of the right size, so the cast holds.
                                        Story[] theGroup = (Story[]) storiesInGroup
                                                .toArray(new Story[0]);
                                        groups.add(theGroup);
                                        storiesInGroup = new ArrayList();
                                    }
                                }
                                // Add the remaining stories as
                                // a final line
                                if (storiesInGroup.size() > 0) {
                                    Story[] theGroup = (Story[]) storiesInGroup
                                            .toArray(new Story[0]);
                                    groups.add(theGroup);
                                    storiesInGroup = new ArrayList();
                                }
                            }
                        }
                        // Check which theme we have so the theme
                        // appropriate views can be inflated
                        int cellId = R.layout.lv_story;
                        boolean isDarkTheme = false;
                        // The cell layout must match the theme, so the dark variant is chosen when
                        // the light theme is off.
                        if (!MyApplication
                                .isLightTheme(getActivity())) {
                            cellId = R.layout.lv_story_dark;
                            // isDarkTheme is passed along with cellId, so the adapter is told
                            // which layout variant it inflates.
                            isDarkTheme = true;
                        }
                        // The adapter receives the rows, the per-row count and the four row
                        // listeners in this order. The trailing null and false are passed as they
                        // are.
                        ListAdapter listAdapter = new StoryAdapter(
                                activity,
                                this, cellId,
                                isDarkTheme, groups,
                                userClickListener,
                                reviewClickListener,
                                this.subscribeListener,
                                unsubscribeListener, numPerGroup,
                                avatarRequestListener, null,
                                false);
                        listView.setAdapter(listAdapter);
                        // Restore the position of the list
                        try {
                            // setAdapter resets the scroll to the top, so the captured position is
                            // applied afterwards.
                            listView.setSelectionFromTop(firstPosition,
                                    top);
                        } catch (IllegalStateException e) {

                        }
                        // Display the message view if no stories are
                        // found
                        View root = getView();
                        final TextView message = (TextView) root
                                .findViewById(R.id.txtMessage);
                        // The message shows for an empty result; the branch below also shows it
                        // when nothing has loaded.
                        if (stories == null || stories.size() == 0) {
                            message.setVisibility(View.VISIBLE);
                        } else {
                            message.setVisibility(View.GONE);
                        }
                    } else {
                        View root = getView();
                        final TextView message = (TextView) root
                                .findViewById(R.id.txtMessage);
                        message.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.displayStories", e);
        }
    }

    /**
     * Linear scan by storyId; the first match wins and a null local list gives null. Every local
     * story needs a non-null storyId, because equals is called on it.
     */
    private static Story findMatchingStory(
            ArrayList localStories, Story story) {
        Story localStory = null;
        if (localStories != null) {
            for (Story tempLocalStory : (ArrayList<Story>) localStories) {
                if ((tempLocalStory.storyId)
                        .equals(story.storyId)) {
                    localStory = tempLocalStory;
                    break;
                }
            }
        }
        return localStory;
    }

    /**
     * Unsubscribing shows a toast before the thread starts; subscribing shows none.
     */
    static void unsubscribeStory(StoryTypeFragment fragment, Story story) {
        if (fragment.isAdded() && !fragment.isDetached()) {
            Activity activity = fragment.getActivity();
            // Connectivity is checked on the calling thread before any work, so an offline tap
            // starts no thread.
            if (BookWriterTools.isNetworkAvailable(activity)) {
                Toast.makeText(activity,
                        activity.getString(R.string.unsubscribing_story),
                        Toast.LENGTH_SHORT).show();
                Thread thread = new Thread(new StoryTypeUnsubscribeTask(fragment, story));
                thread.setName("Unsubscribe Story");
                thread.start();
            } else {
                BookWriterTools.showNetworkNotConnected(activity);
                // Offline, the progress bar is hidden in case a caller showed it. Neither
                // subscribe helper ever shows it itself.
                fragment.hideProgress();
            }
        }
    }

    /**
     * Mirrors unsubscribeStory, with StoryTypeSubscribeTask as the worker.
     */
    static void subscribeStory(StoryTypeFragment fragment, Story story) {
        if (fragment.isAdded() && !fragment.isDetached()) {
            Activity activity = fragment.getActivity();
            if (BookWriterTools.isNetworkAvailable(activity)) {
                Thread thread = new Thread(new StoryTypeSubscribeTask(fragment, story));
                thread.setName("Subscribe Story");
                thread.start();
            } else {
                BookWriterTools.showNetworkNotConnected(activity);
                fragment.hideProgress();
            }
        }
    }

    /**
     * Called on every scroll event; the button update itself is posted to the UI thread.
     */
    static void showScrollButtons(StoryTypeFragment fragment) {
        Activity activity = null;
        try {
            // Ensure the fragment is still attached to the activity
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // FiltersButtonTask receives the fragment and runs on the UI thread, so it may
                // change filtersButton and other views.
                activity.runOnUiThread(new FiltersButtonTask(fragment));
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.showScrollButtons", e);
        }
    }

    /**
     * A null userId does nothing; the activity opens the profile only if it is an
     * ActivityStoriesBase.
     */
    static void loadUserProfile(StoryTypeFragment fragment, String userId, String userName) {
        if (userId != null) {
            Activity activity = null;
            try {
                if (fragment.isAdded() && !fragment.isDetached()) {
                    activity = fragment.getActivity();
                    if (activity instanceof ActivityStoriesBase) {
                        ((ActivityStoriesBase) activity).showUserProfile(userId, userName);
                    }
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity,
                        "FragmentAuthorStories.loadUserProfile", e);
            }
        }
    }
}
