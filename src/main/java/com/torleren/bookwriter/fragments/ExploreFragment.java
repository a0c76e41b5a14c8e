/*
 * Builds an explore screen out of several story and author lists plus one featured book, each
 * drawn into its own RecyclerView or layout. The bookshelf and favourite authors come from
 * BookDatabaseHelper and are drawn at once, while the other sections are fetched by getStories,
 * getUsers and getBookOfTheWeek. Each of those stores its result in a field and posts a Message to
 * uiHandler, with arg1 as the success flag and arg2 naming the section. displayStories and
 * displayUsers build a new adapter on every call and keep the scroll position, and displayStories
 * also writes changed stats of bookshelf stories back to the database. All lists go into the
 * instance-state bundle, so a recreated fragment redraws them without a network call, and onResume
 * rereads the two database sections every time.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.adapters.StoryListAdapter;
import com.torleren.bookwriter.adapters.UserListAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.SortOrder;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.StoryComparator;
import com.torleren.bookwriter.model.StoryHolder;
import com.torleren.bookwriter.model.TextCount;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.ContextMenuTagHolder;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Explore screen with the bookshelf, favourite authors, popular, top rated, latest, unrated, top
 * authors and the book of the week. The host activity must implement StoriesActionListener.
 */
public final class ExploreFragment extends Fragment {

    // Views
    private ProgressBar progressBarTopRated;
    /**
     * Each network section has its own progress bar. showProgress and hideProgress pick one by
     * BookListType and skip any that is still null, which is the case before onCreateView has run.
     */
    private ProgressBar progressBarLatest;
    private ProgressBar progressBarPopular;
    private ProgressBar progressBarUnrated;
    private ProgressBar progressBarTopAuthors;
    private ProgressBar progressBarBotw;
    /**
     * The error texts have no access modifier, so other classes in this package can reach them,
     * unlike the private progress bars. loadSavedStories hides all six at the start of a load and
     * shows all six when there is no network.
     */
    TextView errorTopRatedText;
    TextView errorLatestText;
    TextView errorPopularText;
    TextView errorUnratedText;
    TextView errorAuthorsText;
    TextView errorBotwText;
    /**
     * displayStories swaps this list with emptyBookshelfText, showing one and hiding the other
     * depending on whether the list it receives has any items.
     */
    private RecyclerView myBookshelfList;
    /**
     * Every RecyclerView gets its own LinearLayoutManager, because a layout manager can be
     * attached to only one RecyclerView at a time. The manager is also what the display methods
     * ask for the first visible position before they replace the adapter.
     */
    private LinearLayoutManager myBookshelfLayoutManager;
    private TextView emptyBookshelfText;
    /**
     * ratingStar1 to ratingStar5 form the rating row of the featured book. displayBookOfTheWeek
     * shows or hides each one from the rounded average rating.
     */
    private ImageView ratingStar3;
    private ImageView ratingStar4;
    private ImageView ratingStar5;
    /**
     * displayUsers swaps this list with noFavouriteAuthorsText in the same way the bookshelf list
     * is swapped with its empty text.
     */
    private RecyclerView favouriteAuthorsList;
    private LinearLayoutManager favouriteAuthorsLayoutManager;
    private TextView noFavouriteAuthorsText;
    private RecyclerView popularList;
    private LinearLayoutManager popularLayoutManager;
    /**
     * The three view-more buttons and nextBookButton get their listeners in onCreateView, and each
     * listener is constructed with this fragment.
     */
    private Button viewMorePopularButton;
    private RecyclerView topRatedList;
    private LinearLayoutManager topRatedLayoutManager;
    private Button viewMoreTopButton;
    private RecyclerView latestList;
    private LinearLayoutManager latestLayoutManager;
    private Button viewMoreLatestButton;
    private RecyclerView unratedList;
    private LinearLayoutManager unratedLayoutManager;
    private RecyclerView topAuthorsList;
    private LinearLayoutManager topAuthorsLayoutManager;
    private Button nextBookButton;
    /**
     * displayBookOfTheWeek sets this layout to VISIBLE only when it gets a non-null holder and
     * never hides it, so until a book arrives the panel keeps the visibility the layout file gives
     * it.
     */
    private RelativeLayout bookOfTheWeekLayout;
    private LinearLayout bookRatingLayout;
    private ImageView bookCoverView;
    private TextView bookNameText;
    private TextView authorText;
    private ImageView userProfileView;
    private TextView synopsisText;
    private ImageView ratingStar1;
    private ImageView ratingStar2;

    // Current displayed stories etc
    ArrayList savedStories = null;
    /**
     * The current lists are raw ArrayLists of Story objects or, for the two author lists, User
     * objects, as displayStories and displayUsers cast them. getStories, getUsers and the reload
     * methods replace them whole, and onSaveInstanceState writes each one, so their elements must
     * be Serializable for the bundle to be stored.
     */
    ArrayList popularStories = null;
    ArrayList topRatedStories = null;
    ArrayList latestStories = null;
    ArrayList unratedStories = null;
    ArrayList topRatedAuthors = null;
    ArrayList favouriteAuthors = null;
    /**
     * Holds the featured book, whose story field supplies every value shown in the panel. It stays
     * null until getBookOfTheWeek succeeds or a saved bundle supplies it.
     */
    StoryHolder bookOfTheWeek = null;

    // Callbacks
    StoriesActionListener callbacks = dummyCallbacks;

    // Event Listeners
    private View.OnClickListener bookOfTheWeekClickListener =
            new StoryClickListener(this);
    /**
     * Handed to every UserListAdapter that displayUsers builds. It wraps this fragment in an
     * AuthorClickListener.
     */
    View.OnClickListener userClickListener =
            new AuthorClickListener(this);
    /**
     * storyOptionsListener and storySubscribeListener are only passed on to StoryListAdapter, in
     * that order after the story click listener.
     */
    private View.OnClickListener storyOptionsListener =
            new ExploreSubscribeClickListener(this);
    private View.OnClickListener storySubscribeListener =
            new CategoryClickListener(this);
    /**
     * Serves both the adapters and the bookRatingLayout of the featured book. displayBookOfTheWeek
     * sets that layout's tag to the Story before it attaches this listener.
     */
    View.OnClickListener ratingClickListener =
            new ReviewClickListener(this);
    /**
     * Receives the results posted by getStories, getUsers, getBookOfTheWeek and
     * analyseSavedStories. The arg2 codes are 0 for the analysed bookshelf, 1 for top rated, 2 for
     * latest, 3 for popular, 4 for top authors, 5 for the book of the week, and 6 or 7 for
     * unrated, as set in getStories.
     */
    Handler uiHandler = new ExploreHandler(this);
    /**
     * Shared by the featured panel and every adapter. displayBookOfTheWeek calls its
     * onActionSelected with the story id, the script, the target image view, ImageType.Covers and
     * the author and title text views.
     */
    ActionListener coverImageLoader = new AvatarRequestLoader(this);

    // Dummy callback implementation
    private static StoriesActionListener dummyCallbacks = new EmptyBookListener();

    /**
     * Only defers to the superclass. Saved state is restored in onViewCreated, not here.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after onCreateView and onViewCreated, so the views already exist by this point. Nothing
     * is loaded here.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Note that there is no progress or empty stories view for My Bookshelf,
        //  just the There Are No Stories text field
    }

    /**
     * Inflates with attachToRoot set to false, because the fragment manager adds the returned view
     * to the container itself. Every view field is looked up here, so any method that touches a
     * view must run after this point. Loading starts later, in onViewCreated.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_explorer, container, false);

        // Get references to views
        myBookshelfList = (RecyclerView)view.findViewById(R.id.rv_mybookshelf);
        emptyBookshelfText = (TextView)view.findViewById(R.id.txt_empty_bookshelf);
        favouriteAuthorsList = (RecyclerView)view.findViewById(R.id.rv_my_favourite_authors);
        noFavouriteAuthorsText = (TextView)view.findViewById(R.id.txt_no_favourite_authors);
        popularList = (RecyclerView)view.findViewById(R.id.rv_popular);
        topRatedList = (RecyclerView)view.findViewById(R.id.rv_toprated);
        latestList = (RecyclerView)view.findViewById(R.id.rv_latest);
        unratedList = (RecyclerView)view.findViewById(R.id.rv_unrated);
        topAuthorsList = (RecyclerView)view.findViewById(R.id.rv_top_authors);
        progressBarLatest = (ProgressBar)view.findViewById(R.id.progressBarLatest);
        progressBarPopular = (ProgressBar)view.findViewById(R.id.progressBarPopular);
        progressBarTopAuthors = (ProgressBar)view.findViewById(R.id.progressBarTopAuthors);
        progressBarTopRated = (ProgressBar)view.findViewById(R.id.progressBarTopRated);
        progressBarUnrated = (ProgressBar)view.findViewById(R.id.progressBarUnrated);
        progressBarBotw = (ProgressBar)view.findViewById(R.id.progressBarBOTW);
        errorLatestText = (TextView)view.findViewById(R.id.error_network_latest);
        errorPopularText = (TextView)view.findViewById(R.id.error_network_popular);
        errorAuthorsText = (TextView)view.findViewById(R.id.error_network_authors);
        errorTopRatedText = (TextView)view.findViewById(R.id.error_network_top_rated);
        errorUnratedText = (TextView)view.findViewById(R.id.error_network_unrated);
        errorBotwText = (TextView)view.findViewById(R.id.error_network_botw);
        viewMorePopularButton = (Button)view.findViewById(R.id.btn_view_more_popular);
        viewMoreTopButton = (Button)view.findViewById(R.id.btn_view_more_top);
        viewMoreLatestButton = (Button)view.findViewById(R.id.btn_view_more_latest);
        nextBookButton = (Button)view.findViewById(R.id.btn_next_book);

        bookOfTheWeekLayout = (RelativeLayout)view.findViewById(R.id.rl_book_of_the_week);
        bookRatingLayout = (LinearLayout)view.findViewById(R.id.botw_rating);
        bookCoverView = (ImageView)view.findViewById(R.id.img_bookcover);
        bookNameText = (TextView)view.findViewById(R.id.txt_book_name);
        authorText = (TextView)view.findViewById(R.id.txt_author);
        userProfileView = (ImageView)view.findViewById(R.id.img_user_profile);
        synopsisText = (TextView)view.findViewById(R.id.txt_synopsis);
        ratingStar1 = (ImageView)view.findViewById(R.id.imgRating1);
        ratingStar2 = (ImageView)view.findViewById(R.id.imgRating2);
        ratingStar3 = (ImageView)view.findViewById(R.id.imgRating3);
        ratingStar4 = (ImageView)view.findViewById(R.id.imgRating4);
        ratingStar5 = (ImageView)view.findViewById(R.id.imgRating5);

        // Layout managers
        myBookshelfLayoutManager = new LinearLayoutManager(getActivity());
        myBookshelfList.setLayoutManager(myBookshelfLayoutManager);
        myBookshelfList.setItemAnimator(new DefaultItemAnimator());

        favouriteAuthorsLayoutManager = new LinearLayoutManager(getActivity());
        favouriteAuthorsList.setLayoutManager(favouriteAuthorsLayoutManager);
        favouriteAuthorsList.setItemAnimator(new DefaultItemAnimator());

        popularLayoutManager = new LinearLayoutManager(getActivity());
        popularList.setLayoutManager(popularLayoutManager);
        popularList.setItemAnimator(new DefaultItemAnimator());

        topRatedLayoutManager = new LinearLayoutManager(getActivity());
        topRatedList.setLayoutManager(topRatedLayoutManager);
        topRatedList.setItemAnimator(new DefaultItemAnimator());

        latestLayoutManager = new LinearLayoutManager(getActivity());
        latestList.setLayoutManager(latestLayoutManager);
        latestList.setItemAnimator(new DefaultItemAnimator());

        unratedLayoutManager = new LinearLayoutManager(getActivity());
        unratedList.setLayoutManager(unratedLayoutManager);
        unratedList.setItemAnimator(new DefaultItemAnimator());

        topAuthorsLayoutManager = new LinearLayoutManager(getActivity());
        topAuthorsList.setLayoutManager(topAuthorsLayoutManager);
        topAuthorsList.setItemAnimator(new DefaultItemAnimator());

        // Set event handlers
        bookOfTheWeekLayout.setOnClickListener(bookOfTheWeekClickListener);
        // The four button listeners are created fresh here, one per button, and each is given this
        // fragment.
        viewMorePopularButton.setOnClickListener(new PopularTabListener(this));
        viewMoreTopButton.setOnClickListener(new TopRatedClickListener(this));
        viewMoreLatestButton.setOnClickListener(new LatestClickListener(this));
        nextBookButton.setOnClickListener(new NominateClickListener(this));

        return view;
    }

    @Override
    public final void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        // activity is declared outside the try so the catch can pass it to logException. If
        // getActivity itself threw, it is still null there.
        FragmentActivity activity = null;

        try {
            activity = getActivity();

            // A non-null bundle means the fragment is being rebuilt, so everything is redrawn from
            // saved fields. Only a first creation reaches loadSavedStories and the network.
            if (savedInstanceState != null) {
                // We're recreating after being sent to the background by the operating system
                //  just reload from the bundle, don't refresh from the server

                if (savedInstanceState.containsKey("mSavedStories")) {
                    // Each key is checked with containsKey, so a missing key leaves its field at
                    // the initial null. A key saved with a null value also restores null, and the
                    // display methods then treat that section as empty.
                    savedStories = (ArrayList)savedInstanceState
                            .getSerializable("mSavedStories");
                }
                if (savedInstanceState.containsKey("mPopularStories")) {
                    popularStories = (ArrayList)savedInstanceState
                            .getSerializable("mPopularStories");
                }
                if (savedInstanceState.containsKey("mTopRatedStories")) {
                    topRatedStories = (ArrayList)savedInstanceState
                            .getSerializable("mTopRatedStories");
                }
                if (savedInstanceState.containsKey("mLatestStories")) {
                    latestStories = (ArrayList)savedInstanceState
                            .getSerializable("mLatestStories");
                }
                if (savedInstanceState.containsKey("mUnratedStories")) {
                    unratedStories = (ArrayList)savedInstanceState
                            .getSerializable("mUnratedStories");
                }
                if (savedInstanceState.containsKey("mFavouriteAuthors")) {
                    favouriteAuthors = (ArrayList)savedInstanceState
                            .getSerializable("mFavouriteAuthors");
                }
                if (savedInstanceState.containsKey("mTopRatedAuthors")) {
                    topRatedAuthors = (ArrayList)savedInstanceState
                            .getSerializable("mTopRatedAuthors");
                }
                if (savedInstanceState.containsKey("mBookOfTheWeek")) {
                    bookOfTheWeek = (StoryHolder)savedInstanceState
                            .getSerializable("mBookOfTheWeek");
                }

                // Display current stories
                displayStories(activity,savedStories,StoryListType.MyBookshelf);
                // A section that had not loaded before the save comes back null, so it is drawn
                // empty, with no spinner and no new fetch. The bookshelf and favourite authors are
                // read again from the database by onResume right after this.
                displayStories(activity,popularStories,StoryListType.Popular);
                displayStories(activity,topRatedStories,StoryListType.TopRated);
                displayStories(activity,latestStories,StoryListType.Latest);
                displayStories(activity,unratedStories,StoryListType.Unrated);
                displayUsers(activity,topRatedAuthors,UserListType.TopRated);
                displayUsers(activity,favouriteAuthors,UserListType.Favourite);
                // With a null holder this call changes nothing, so the featured panel keeps its
                // layout state.
                displayBookOfTheWeek(activity,bookOfTheWeek);
            } else {
                // Initial load
                loadSavedStories();
            }
        } catch (Exception e) {
            // Any failure during restore or the first load is only logged. The sections keep
            // whatever was drawn before the exception.
            BookWriterTools.logException(activity,"BW.FragmentExplore.onViewCreated",e);
        }
    }

    /**
     * onResume follows onViewCreated even on first display, so on that first pass these database
     * reads repeat the ones loadSavedStories just made. On later resumes they pick up bookshelf
     * and favourite changes made while the fragment was in the background.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Reload my bookshelf and favourite authors from the database
        reloadSavedStories();
        reloadFavouriteAuthors();
    }

    /**
     * Attaching to an activity that does not implement StoriesActionListener throws
     * IllegalStateException here, before any view is built.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure activity implements callbacks
        if (!(activity instanceof StoriesActionListener)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (StoriesActionListener)activity;
    }

    /**
     * Resetting to the shared static dummyCallbacks keeps callbacks non-null and drops the
     * reference to the activity that is going away.
     */
    @Override
    public final void onDetach() {
        super.onDetach();

        // Clear link to activity
        callbacks = dummyCallbacks;
    }

    /**
     * Writes all eight fields under the keys that onViewCreated reads back. A null field is
     * written as a null value, so the key still exists on restore. The superclass call runs inside
     * the try, so if it throws, none of the fields are saved and the failure is only logged.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Save state in case we are destroyed, called when leaving activity before
        //  destruction
        FragmentActivity activity = null;

        try {
            activity = getActivity();
            super.onSaveInstanceState(outState);

            // Save state
            outState.putSerializable("mSavedStories",savedStories);
            outState.putSerializable("mPopularStories",popularStories);
            outState.putSerializable("mTopRatedStories",topRatedStories);
            outState.putSerializable("mLatestStories",latestStories);
            outState.putSerializable("mUnratedStories",unratedStories);
            outState.putSerializable("mTopRatedAuthors",topRatedAuthors);
            outState.putSerializable("mFavouriteAuthors",favouriteAuthors);
            outState.putSerializable("mBookOfTheWeek",bookOfTheWeek);
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.onSaveInstanceState",e);
        }
    }

    /**
     * Reads only the database, with no network call. It does nothing when the
     * isAdded()/isDetached() guard fails or no activity is available.
     */
    public void reloadSavedStories() {
        // Reload saved stories from database only
        FragmentActivity activity = null;

        try {
            // The same attach guard opens most methods in this class. When it fails, getActivity
            // may not return a usable host, so the method returns without touching any view.
            if (!isAdded() || isDetached()) {
                // We are not attached to an activity
                return;
            }

            activity = getActivity();

            if (activity != null) {
                // oldStories keeps the previous list so its marks can be copied across. On the
                // first call it is null, findStory then returns null for every story, and nothing
                // is marked.
                ArrayList oldStories = savedStories;
                savedStories = BookDatabaseHelper.getInstance(activity).getStories();
                // The database holds no new-version mark, so the marks of the last server check are
                // carried over while the stored version is unchanged.
                for (Object storyObj : savedStories) {
                    // For example, an old story with synced set and version 3 is marked again when
                    // the database copy is still at version 3, but not when it reads 4. Stories
                    // are matched by storyId through findStory, so each reloaded story takes the
                    // first old story with the same id.
                    Story oldStory = findStory(oldStories, (Story) storyObj);
                    if (oldStory != null && oldStory.synced && oldStory.version == ((Story) storyObj).version)
                        ((Story) storyObj).markSynced();
                }
                // For MyBookshelf, displayStories sorts savedStories in place by name, so the
                // order of the field changes after this call.
                displayStories(activity, savedStories, StoryListType.MyBookshelf);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.reloadSavedStories",e);
        }
    }

    /**
     * Replaces favouriteAuthors from the database and redraws it. Unlike the bookshelf, no mark is
     * carried over from the previous list.
     */
    final void reloadFavouriteAuthors() {
        // Reload favourite authors from database only
        FragmentActivity activity = null;

        try {
            if (!isAdded() || isDetached()) { return; }
            activity = getActivity();

            if (activity != null) {
                favouriteAuthors = BookDatabaseHelper.getInstance(activity).getFavouriteAuthors();
                displayUsers(activity, favouriteAuthors, UserListType.Favourite);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.reloadSavedStories",e);
        }
    }

    /**
     * Performs the full initial load. It resets every network section to a spinner with no error,
     * draws the bookshelf and favourites from the database, and then starts the background
     * refreshes when online. When offline, every network section is put into its error state
     * instead.
     */
    public void loadSavedStories() {
        // Load saved stories from database and refresh from network
        FragmentActivity activity = null;

        try {
            if (!isAdded() || isDetached()) { return; }
            activity = getActivity();

            if (activity == null) {
                return;
            }

            // Reset all progress and error text
            showProgress(BookListType.Latest);
            showProgress(BookListType.Popular);
            showProgress(BookListType.TopAuthors);
            showProgress(BookListType.TopRated);
            showProgress(BookListType.Unrated);
            showProgress(BookListType.BOTW);
            errorBotwText.setVisibility(View.GONE);
            errorLatestText.setVisibility(View.GONE);
            errorPopularText.setVisibility(View.GONE);
            errorAuthorsText.setVisibility(View.GONE);
            errorTopRatedText.setVisibility(View.GONE);
            errorUnratedText.setVisibility(View.GONE);

            // My bookshelf stories, favourite authors
            BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
            savedStories = db.getStories();
            favouriteAuthors = db.getFavouriteAuthors();
            displayStories(activity, savedStories, StoryListType.MyBookshelf);
            displayUsers(activity, favouriteAuthors, UserListType.Favourite);

            // Offline, the not-connected toast is shown once and each section shows its error
            // instead of a spinner. The bookshelf and favourites drawn above stay.
            if (BookWriterTools.isNetworkAvailable(activity)) {
                // Check My Bookshelf for Updates
                if (isAdded() && !isDetached()) {
                    if (getActivity() != null) {
                        // The bookshelf update thread starts only when there is at least one saved
                        // story, because an empty or null list has nothing to compare against
                        // server versions.
                        if ((savedStories != null) && (savedStories.size() > 0)) {
                            Thread t2 = new Thread(new RefreshSavedStoriesRunnable(this));
                            t2.setName("RefreshSavedStories");
                            t2.start();
                        }
                    }
                }

                // Check Favourites for Updates
                if (isAdded() && !isDetached()) {
                    if (getActivity() != null) {
                        // The favourites thread starts whenever the device is online, even with no
                        // favourites saved. After both threads, refreshStories shows the section
                        // spinners again and starts one thread per network section.
                        Thread t3 = new Thread(new RefreshFavouriteAuthorsRunnable(this));
                        t3.setName("RefreshFavouriteAuthors");
                        t3.start();
                    }
                }

                // Refresh all tasks
                refreshStories();
            } else {
                // Show network message
                BookWriterTools.showNetworkNotConnected(activity);

                // Hide progress bar
                hideProgress(BookListType.Latest);
                hideProgress(BookListType.Popular);
                hideProgress(BookListType.TopAuthors);
                hideProgress(BookListType.TopRated);
                hideProgress(BookListType.Unrated);
                hideProgress(BookListType.BOTW);

                // Show no network error message on all lists
                errorBotwText.setVisibility(View.VISIBLE);
                errorLatestText.setVisibility(View.VISIBLE);
                errorPopularText.setVisibility(View.VISIBLE);
                errorAuthorsText.setVisibility(View.VISIBLE);
                errorTopRatedText.setVisibility(View.VISIBLE);
                errorUnratedText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.getSavedStories",e);
        }
    }

    /**
     * Takes a list of TextCount objects and compares each one with every saved story, so the
     * cost grows with versions times bookshelf size. Flags are set on the Story objects inside
     * savedStories in place, and nothing is written to the database here.
     */
    void analyseSavedStories(ArrayList storyVersions) {
        // Flag saved stories that have a newer version on the server
        FragmentActivity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                // Example: a TextCount with text "s7" and count 5 is matched to the saved story
                // whose storyId is "s7". If that story's version is 3, markSynced is called on it;
                // if its version is 5 or more, it is left alone.
                for (Object versionObj : storyVersions) {
                    TextCount storyVersion = (TextCount)versionObj;

                    for (Object storyObj : savedStories) {
                        Story story = (Story)storyObj;

                        // The break stops at the first saved story with the matching id, so a
                        // second copy of that id in savedStories is never checked. A version entry
                        // with no matching id changes nothing.
                        if (storyVersion.text.equals(story.storyId)) {
                            if (storyVersion.count > story.version) {
                                story.markSynced();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.analyseSavedStories",e);
        }

        // Saved stories analysed
        Message message = uiHandler.obtainMessage();
        message.arg1 = 1;
        message.arg2 = 0;
        uiHandler.sendMessage(message);
    }

    /**
     * Fetches one story list by type through WebInterface and reports the outcome to uiHandler.
     * Only TopRated, Latest, Popular and Unrated have a call. The field for the type is replaced
     * only on success, so a failed fetch keeps the previous list. Any exception is logged, and no
     * message is posted for that call.
     */
    void getStories(String userId, StoryListType listType) {
        ListResult result = null;

        if (isAdded() && !isDetached()) {
            Activity activity = getActivity();

            if (activity != null) {
                try {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        Message message = uiHandler.obtainMessage();

                        switch (listType) {
                            case TopRated:
                                result = WebInterface.storyGetTopRated(activity, userId, null, null, null);
                                break;
                            case Latest:
                                result = WebInterface.storyGetLatestCreated(activity, userId, null, null, null);
                                break;
                            case Popular:
                                result = WebInterface.storyGetPopular(activity, userId, null, null, null);
                                break;
                            case Unrated:
                                result = WebInterface.storyGetUnrated(activity, userId);
                                break;
                            default:
                                break;
                        }

                        // arg1 is 1 on success, 0 on error; arg2 tells the handler which list
                        if (result.code == ErrorCode.NoError) {
                            message.arg1 = 1;

                            switch (listType) {
                                case TopRated:
                                    // The list stored for each story type is whatever
                                    // filterUnderEighteen returns for the raw items. Top authors
                                    // in getUsers are stored without such a filter.
                                    topRatedStories = BookWriterTools.filterUnderEighteen(activity, result.items);
                                    message.arg2 = 1;
                                    break;
                                case Latest:
                                    latestStories = BookWriterTools.filterUnderEighteen(activity, result.items);
                                    message.arg2 = 2;
                                    break;
                                case Popular:
                                    popularStories = BookWriterTools.filterUnderEighteen(activity, result.items);
                                    message.arg2 = 3;
                                    break;
                                case Unrated:
                                    unratedStories = BookWriterTools.filterUnderEighteen(activity, result.items);
                                    message.arg2 = 7;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            message.arg1 = 0;

                            switch (listType) {
                                case TopRated:
                                    message.arg2 = 1;
                                    break;
                                case Latest:
                                    message.arg2 = 2;
                                    break;
                                case Popular:
                                    message.arg2 = 3;
                                    break;
                                case Unrated:
                                    message.arg2 = 6;
                                    break;
                                default:
                                    break;
                            }
                            // On failure, obj carries a two-element array: the ErrorCode from the
                            // result and the localized R.string.error_getting_stories text, which
                            // all four story types share.
                            message.obj = new Object[] {result.code,
                                    activity.getString(R.string.error_getting_stories)};
                        }

                        uiHandler.sendMessage(message);
                    } else {
                        // Offline, the not-connected toast is shown and the list's error state is
                        // applied through runOnUiThread, because views may only be changed on the
                        // main thread. No handler message is sent on this path.
                        BookWriterTools.showNetworkNotConnected(activity);
                        activity.runOnUiThread(new CategoryTabShower(this, listType));
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(activity,"BW.FragmentExplore.getStories",e);
                }
            }
        }
    }

    /**
     * Follows the same pattern as getStories, for the top-authors section only. Success stores
     * result.items in topRatedAuthors as they are. Both outcomes post arg2 4, and a failure
     * attaches the error code and R.string.error_getting_top_authors in obj.
     */
    void getUsers(String userId) {
        if (isAdded() && !isDetached()) {
            Activity activity = getActivity();

            if (activity != null) {
                try {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        Message message = uiHandler.obtainMessage();
                        ListResult result = WebInterface.userGetTopRated(activity, userId);

                        if (result.code == ErrorCode.NoError) {
                            message.arg1 = 1;
                            topRatedAuthors = result.items;
                            message.arg2 = 4;
                        } else {
                            message.arg1 = 0;
                            message.arg2 = 4;
                            message.obj = new Object[] {result.code,
                                    activity.getString(R.string.error_getting_top_authors)};
                        }

                        uiHandler.sendMessage(message);
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        // When offline, TopAuthorsTabShower is run on the main thread, just as
                        // getStories does for its lists.
                        activity.runOnUiThread(new TopAuthorsTabShower(this));
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(activity,"BW.FragmentExplore.getUsers",e);
                }
            }
        }
    }

    /**
     * Follows the same shape as getUsers, but with an ObjectResult and arg2 5 for both outcomes. A
     * failure attaches R.string.error_getting_book_of_the_week.
     */
    void getBookOfTheWeek(String userId) {
        if (isAdded() && !isDetached()) {
            Activity activity = getActivity();

            if (activity != null) {
                try {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        Message message = uiHandler.obtainMessage();
                        ObjectResult result = WebInterface.storyGetBookOfTheWeek(activity, userId);

                        if (result.code == ErrorCode.NoError) {
                            message.arg1 = 1;
                            // result.value is cast straight to StoryHolder. Any other type ends in
                            // the catch below, and then no message is sent.
                            bookOfTheWeek = (StoryHolder)result.value;
                            message.arg2 = 5;
                        } else {
                            message.arg1 = 0;
                            message.arg2 = 5;
                            message.obj = new Object[] {result.code,
                                    activity.getString(R.string.error_getting_book_of_the_week)};
                        }

                        uiHandler.sendMessage(message);
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        // When offline, BookOfTheWeekTabShower runs on the main thread, and no
                        // handler message is sent.
                        activity.runOnUiThread(new BookOfTheWeekTabShower(this));
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(activity,"BW.FragmentExplore.getBookOfTheWeek",e);
                }
            }
        }
    }

    /**
     * Rebuilds one story list. It picks the view, manager and sort order for the type, remembers
     * the scroll position, sorts the given list in place and pushes changed stats onto bookshelf
     * copies. It then installs a new StoryListAdapter and scrolls back. Every caller passes one of
     * the fields, so the sorted order stays in that field. An exception thrown before setAdapter
     * leaves the previous adapter in place and is only logged.
     */
    @SuppressWarnings("unchecked")
    void displayStories(Activity activity, ArrayList stories, StoryListType listType) {
        ArrayList storiesToShow;
        SortOrder sortOrder;
        StoryListAdapter adapter;
        int topItem;
        RecyclerView storiesList;
        LinearLayoutManager storiesManager;
        int topOffset;

        try {
            switch (listType) {
                // Latest and TopRated sort with their own comparator orders and the bookshelf
                // sorts by Name. Popular and Unrated use None, which skips the sort and keeps the
                // order the server returned.
                case Latest:
                    storiesManager = latestLayoutManager;
                    storiesList = latestList;
                    sortOrder = SortOrder.Latest;
                    break;
                case Popular:
                    storiesManager = popularLayoutManager;
                    storiesList = popularList;
                    sortOrder = SortOrder.None;
                    break;
                case TopRated:
                    storiesManager = topRatedLayoutManager;
                    storiesList = topRatedList;
                    sortOrder = SortOrder.TopRated;
                    break;
                case MyBookshelf:
                    storiesManager = myBookshelfLayoutManager;
                    storiesList = myBookshelfList;
                    sortOrder = SortOrder.Name;
                    break;
                case Unrated:
                    storiesManager = unratedLayoutManager;
                    storiesList = unratedList;
                    sortOrder = SortOrder.None;
                    break;
                default:
                    storiesManager = null;
                    storiesList = null;
                    sortOrder = null;
                    break;
            }

            // Store current position before updating the adapter
            topItem = 0;
            topOffset = 0;
            // The first visible position and the pixel top of its view are read before the adapter
            // is replaced. Example: item 6 sitting 40 pixels above the top gives position 6 and
            // offset -40, and scrollToPositionWithOffset later puts it back there. An
            // IllegalStateException here is not fatal, and the offset then falls back to 0.
            try {
                topItem = storiesManager.findFirstVisibleItemPosition();
                View v = storiesList.getChildAt(0);
                topOffset = (v == null) ? 0 : (v.getTop());
            } catch (IllegalStateException e) {
                // Not critical, continue
                topOffset = 0;
            }

            // Prepare data
            storiesToShow = new ArrayList();

            // storiesToShow is a new list, so the adapter holds its own list of the same Story
            // objects. The empty-text swap applies only to the bookshelf; other sections simply
            // show an empty RecyclerView.
            if ((stories != null) && (stories.size() > 0)) {
                if (listType == StoryListType.MyBookshelf) {
                    emptyBookshelfText.setVisibility(View.GONE);
                    storiesList.setVisibility(View.VISIBLE);
                }

                BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);

                // Sort in place
                if (sortOrder != SortOrder.None) {
                    Collections.sort(stories, new StoryComparator(sortOrder));
                }

                // The incoming story object is the one added for display. The bookshelf copy only
                // receives the copied stats.
                for (Object storyObj : stories) {
                    boolean saveNeeded = false;
                    Story story = (Story)storyObj;
                    Story storyInList;
                    boolean newStory;

                    // Check if the story is on my bookshelf
                    storyInList = findStory(savedStories, story);
                    // Stories are found in savedStories by storyId. For the bookshelf itself, the
                    // list passed in is savedStories, so each story finds itself, nothing differs
                    // and nothing is written. Only stories in the network lists can trigger an
                    // update.
                    newStory = (storyInList == null);

                    // A difference in any one of the ten compared values copies all ten onto the
                    // bookshelf copy, with the text fields compared through stringsEqual. Example:
                    // a popular story with 12 subscribers whose bookshelf copy holds 10 sets
                    // saveNeeded and writes the new stats.
                    if (!newStory) {
                        // Check if stats have changed
                        if ((story.subscribers != storyInList.subscribers)
                                || (story.averageRating != storyInList.averageRating)
                                || (story.numRatings != storyInList.numRatings)
                                || (!BookWriterTools.stringsEqual(story.narration, storyInList.narration))
                                || (!BookWriterTools.stringsEqual(story.script, storyInList.script))
                                || (!BookWriterTools.stringsEqual(story.userName, storyInList.userName))
                                || (!BookWriterTools.stringsEqual(story.language, storyInList.language))
                                || (!BookWriterTools.stringsEqual(story.synopsis, storyInList.synopsis))
                                || (!BookWriterTools.stringsEqual(story.title, storyInList.title))
                                || (story.pageCount != storyInList.pageCount)) {
                            saveNeeded = true;
                            storyInList.subscribers = story.subscribers;
                            storyInList.averageRating = story.averageRating;
                            storyInList.numRatings = story.numRatings;
                            storyInList.narration = story.narration;
                            storyInList.script = story.script;
                            storyInList.userName = story.userName;
                            storyInList.language = story.language;
                            storyInList.synopsis = story.synopsis;
                            storyInList.title = story.title;
                            storyInList.pageCount = story.pageCount;
                        }
                    }

                    // Update database stats
                    if (!newStory && saveNeeded) {
                        // This writes the bookshelf copy, not the incoming story. The write runs
                        // on whichever thread called displayStories.
                        db.updateStoryStats(storyInList);
                    }

                    // Add to display collection
                    storiesToShow.add(story);
                }
            } else {
                // No stories
                if (listType == StoryListType.MyBookshelf) {
                    emptyBookshelfText.setVisibility(View.VISIBLE);
                    storiesList.setVisibility(View.GONE);
                }
            }

            // Set up the adapter
            if (MyApplication.isLightTheme(activity)) {
                // The fourth adapter argument is false for the light theme and true otherwise.
                // Both branches pass the same listeners, loader and list type.
                adapter = new StoryListAdapter(
                        activity,
                        this,
                        storiesToShow,
                        false,
                        bookOfTheWeekClickListener,
                        storyOptionsListener,
                        storySubscribeListener,
                        ratingClickListener,
                        coverImageLoader,
                        listType);

                // Update adapter and move back to same item as before
                storiesList.setAdapter(adapter);
            } else {
                adapter = new StoryListAdapter(
                        activity,
                        this,
                        storiesToShow,
                        true,
                        bookOfTheWeekClickListener,
                        storyOptionsListener,
                        storySubscribeListener,
                        ratingClickListener,
                        coverImageLoader,
                        listType);

                // Update adapter and move back to same item as before
                storiesList.setAdapter(adapter);
            }
            // Restores the remembered item and offset on the new adapter. An IllegalStateException
            // here only skips the scroll.
            try {
                storiesManager.scrollToPositionWithOffset(topItem, topOffset);
            } catch (IllegalStateException e) {
                // Not critical, continue
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.displayStories",e);
        }
    }

    /**
     * Follows the same pattern as displayStories for the two author lists, but with no sorting and
     * no database write. Each element is cast to User as it is copied, so an element of another
     * type throws and is logged before any adapter is set.
     */
    @SuppressWarnings("unchecked")
    void displayUsers(Activity activity, ArrayList users, UserListType listType) {
        ArrayList usersToShow;
        UserListAdapter adapter;
        int topItem;
        RecyclerView usersList;
        LinearLayoutManager usersManager;
        int topOffset;

        try {
            switch (listType) {
                case TopRated:
                    usersManager = topAuthorsLayoutManager;
                    usersList = topAuthorsList;
                    break;
                case Favourite:
                    usersManager = favouriteAuthorsLayoutManager;
                    usersList = favouriteAuthorsList;
                    break;
                default:
                    usersManager = null;
                    usersList = null;
                    break;
            }

            // Store current position before updating the adapter
            topItem = 0;
            topOffset = 0;
            try {
                topItem = usersManager.findFirstVisibleItemPosition();
                View v = usersList.getChildAt(0);
                topOffset = (v == null) ? 0 : (v.getTop());
            } catch (IllegalStateException e) {
                // Not critical, continue
            }

            // Prepare data
            usersToShow = new ArrayList();

            if ((users != null) && (users.size() > 0)) {
                // Only the favourites list is swapped with noFavouriteAuthorsText. The top-authors
                // list just shows no rows when empty.
                if (listType == UserListType.Favourite) {
                    noFavouriteAuthorsText.setVisibility(View.GONE);
                    usersList.setVisibility(View.VISIBLE);
                }

                for (Object userObj : users) {
                    User user = (User)userObj;
                    usersToShow.add(user);
                }
            } else {
                // No users
                if (listType == UserListType.Favourite) {
                    noFavouriteAuthorsText.setVisibility(View.VISIBLE);
                    usersList.setVisibility(View.GONE);
                }
            }

            // Set up the adapter
            if (MyApplication.isLightTheme(activity)) {
                adapter = new UserListAdapter(
                        usersToShow, false, userClickListener, coverImageLoader);

                // Update adapter and move back to same item as before
                usersList.setAdapter(adapter);
            } else {
                adapter = new UserListAdapter(
                        usersToShow, true, userClickListener, coverImageLoader);

                // Update adapter and move back to same item as before
                usersList.setAdapter(adapter);
            }
            try {
                usersManager.scrollToPositionWithOffset(topItem, topOffset);
            } catch (IllegalStateException e) {
                // Not critical, continue
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.displayUsers",e);
        }
    }

    /**
     * Fills the featured panel from story.story. A null holder changes nothing, so a failed or
     * missing fetch leaves the previous content, or the layout's own visibility, in place.
     */
    void displayBookOfTheWeek(Activity activity, StoryHolder story) {
        try {
            if (story != null) {
                bookOfTheWeekLayout.setVisibility(View.VISIBLE);
                authorText.setText(story.story.userName);
                bookNameText.setText(story.story.title);
                synopsisText.setText(story.story.synopsis);
                // The cover and profile image views carry the story id and the user id as their
                // tags.
                bookCoverView.setTag(story.story.storyId);
                userProfileView.setTag(story.story.userId);

                authorText.setVisibility(View.VISIBLE);
                bookNameText.setVisibility(View.VISIBLE);
                // With a script, the cover is requested through coverImageLoader. Without one, the
                // cover only gets a background colour from getColourForText, which is given the
                // title and the opposite of the light-theme flag.
                if (story.story.hasScript()) {
                    // Load the cover image
                    coverImageLoader.onActionSelected(
                            story.story.storyId,
                            story.story.script,
                            bookCoverView,
                            ImageType.Covers,
                            new View[] {authorText, bookNameText});
                } else {
                    // Must have got a story without a cover image
                    boolean lightTheme = !MyApplication.isLightTheme(activity);
                    int bgCol = BookWriterTools.getColourForText(lightTheme, story.story.title);
                    bookCoverView.setBackgroundColor(bgCol);
                }

                // Ratings
                int rating = (int)Math.round(story.story.averageRating);
                // Math.round gives a long, which is cast to int. Example: 3.5 rounds to 4 and
                // shows stars 1 to 4, and 0.4 rounds to 0 and hides all five, as does any negative
                // rating. Each star is set both ways, so a lower rating hides stars that a
                // previous, higher one had shown.
                if (rating >= 5) {
                    ratingStar5.setVisibility(View.VISIBLE);
                } else {
                    ratingStar5.setVisibility(View.GONE);
                }
                if (rating >= 4) {
                    ratingStar4.setVisibility(View.VISIBLE);
                } else {
                    ratingStar4.setVisibility(View.GONE);
                }
                if (rating >= 3) {
                    ratingStar3.setVisibility(View.VISIBLE);
                } else {
                    ratingStar3.setVisibility(View.GONE);
                }
                if (rating >= 2) {
                    ratingStar2.setVisibility(View.VISIBLE);
                } else {
                    ratingStar2.setVisibility(View.GONE);
                }
                if (rating > 0) {
                    ratingStar1.setVisibility(View.VISIBLE);
                } else {
                    ratingStar1.setVisibility(View.GONE);
                }
                bookRatingLayout.setTag(story.story);
                bookRatingLayout.setOnClickListener(ratingClickListener);

                // The dark text colour is applied only when the theme is not light. The light
                // theme keeps the colours set in the layout.
                if (!MyApplication.isLightTheme(activity)) {
                    Resources rs = activity.getResources();
                    authorText.setTextColor(
                            rs.getColor(R.color.book_text_dark));
                    bookNameText.setTextColor(
                            rs.getColor(R.color.book_text_dark));
                }

                // User profile image
                String profileImagePath = story.story.userId + ".jpg";
                // Example: a userId of "u42" gives the path "u42.jpg". loadUserImage receives the
                // id, the activity, that path and the profile view, with false as its last
                // argument.
                StoryFragment.loadUserImage(story.story.userId, activity, profileImagePath,
                        userProfileView, false);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.displayBOTW",e);
        }
    }

    /**
     * Does a linear search by storyId and only reports whether a match exists. Unlike findStory,
     * it has no null check, so stories must not be null.
     */
    static boolean isStoryInList(ArrayList stories, Story story) {
        for (Object listObj : stories) {
            Story listStory = (Story) listObj;
            if (listStory.storyId.equals(story.storyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first element whose storyId equals the given story's, or null when the list is
     * null or has no match. Both reloadSavedStories and displayStories rely on that null result
     * for stories not on the bookshelf.
     */
    private static Story findStory(ArrayList stories, Story story) {
        if (stories != null) {
            for (Object listObj : stories) {
                Story listStory = (Story) listObj;
                if (listStory.storyId.equals(story.storyId)) {
                    return listStory;
                }
            }
        }
        return null;
    }

    /**
     * A null userId does nothing. Otherwise the selection is passed to onAuthorSelected only when
     * the host is an ActivityBookListBase; any other host ignores it.
     */
    void loadUserProfile(String userId, String userName) {
        if (userId != null) {
            FragmentActivity activity = null;

            try {
                if (isAdded() && !isDetached()) {
                    activity = getActivity();

                    if (activity instanceof ActivityBookListBase) {
                        ((ActivityBookListBase) activity).onAuthorSelected(userId, userName);
                    }
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity, "FragmentExplore.loadUserProfile", e);
            }
        }
    }

    /**
     * Offline, only the not-connected toast is shown. Online, a toast confirms the request before
     * the work starts on its own thread.
     */
    void unsubscribeStory(Story story) {
        if (!isAdded() || isDetached()) {
            // We are no longer attached to an activity
            return;
        }

        Activity activity = getActivity();

        if (BookWriterTools.isNetworkAvailable(activity)) {
            Toast.makeText(activity,
                    activity.getString(R.string.unsubscribing_story),
                    Toast.LENGTH_SHORT).show();
            // StoryUnsubscriber receives this fragment and the story, and runs on its own named
            // thread after the toast has been shown.
            Thread t1 = new Thread(new StoryUnsubscriber(this, story));
            t1.setName("Unsubscribe Story");
            t1.start();
        } else {
            BookWriterTools.showNetworkNotConnected(activity);
        }
    }

    void subscribeStory(Story story) {
        if (!isAdded() || isDetached()) {
            // We are no longer attached to an activity
            return;
        }

        FragmentActivity activity = getActivity();

        if (BookWriterTools.isNetworkAvailable(activity)) {
            // This works like unsubscribeStory but shows no confirming toast. StorySubscriber
            // receives this fragment and the story.
            Thread t1 = new Thread(new StorySubscriber(this, story));
            t1.setName("Subscribe Story");
            t1.start();
        } else {
            BookWriterTools.showNetworkNotConnected(activity);
        }
    }

    /**
     * Shows every network section's spinner, then starts six named threads, one per section, each
     * runnable built with this fragment. The threads run in parallel, so their results can reach
     * uiHandler in any order and each section finishes independently. The bookshelf and favourite
     * authors are not refreshed here.
     */
    public void refreshStories() {
        FragmentActivity activity = null;

        try {
            if (!isAdded() || isDetached()) {
                return;
            }

            activity = getActivity();

            // Show progress bar
            showProgress(BookListType.BOTW);
            showProgress(BookListType.Latest);
            showProgress(BookListType.Unrated);
            showProgress(BookListType.Popular);
            showProgress(BookListType.TopAuthors);
            showProgress(BookListType.TopRated);

            // Check for Top Rated Stories
            if (isAdded() && !isDetached()) {
                // The attach guard is checked again before the threads start. If it fails at that
                // point, the spinners stay visible and no thread is started.
                Thread t4 = new Thread(new RefreshStoriesRunnable(this));
                t4.setName("RefreshTopStories");
                t4.start();

                // Check for Popular Stories
                Thread t5 = new Thread(new PopularStoriesRefresher(this));
                t5.setName("RefreshPopularStories");
                t5.start();

                // Check for Latest Stories
                Thread t51 = new Thread(new LatestStoriesRefresher(this));
                t51.setName("RefreshLatestStories");
                t51.start();

                // Check for Unrated Stories
                Thread t14 = new Thread(new UnratedStoriesRefresher(this));
                t14.setName("RefreshUnratedStories");
                t14.start();

                // Check for Top Authors
                Thread t15 = new Thread(new TopAuthorsRefresher(this));
                t15.setName("RefreshTopAuthors");
                t15.start();

                // Check for Book of The Week
                Thread t6 = new Thread(new BookOfTheWeekRefresher(this));
                t6.setName("RefreshBookOfTheWeek");
                t6.start();
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,"BW.FragmentExplore.refreshStories",e);
        }
    }

    /**
     * Makes one section's spinner visible. Each bar is checked for null, so a call made before the
     * views exist has no effect, and a BookListType with no case here does nothing.
     */
    private void showProgress(BookListType listType) {
        switch (listType) {
            case BOTW:
                if (progressBarBotw != null) {
                    progressBarBotw.setVisibility(View.VISIBLE);
                }
                break;
            case Latest:
                if (progressBarLatest != null) {
                    progressBarLatest.setVisibility(View.VISIBLE);
                }
                break;
            case Popular:
                if (progressBarPopular != null) {
                    progressBarPopular.setVisibility(View.VISIBLE);
                }
                break;
            case TopAuthors:
                if (progressBarTopAuthors != null) {
                    progressBarTopAuthors.setVisibility(View.VISIBLE);
                }
                break;
            case TopRated:
                if (progressBarTopRated != null) {
                    progressBarTopRated.setVisibility(View.VISIBLE);
                }
                break;
            case Unrated:
                if (progressBarUnrated != null) {
                    progressBarUnrated.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * The counterpart of showProgress: it hides one section's spinner under the same null checks.
     * It is package-visible, unlike showProgress.
     */
    void hideProgress(BookListType listType) {
        switch (listType) {
            case BOTW:
                if (progressBarBotw != null) {
                    progressBarBotw.setVisibility(View.GONE);
                }
                break;
            case Latest:
                if (progressBarLatest != null) {
                    progressBarLatest.setVisibility(View.GONE);
                }
                break;
            case Popular:
                if (progressBarPopular != null) {
                    progressBarPopular.setVisibility(View.GONE);
                }
                break;
            case TopAuthors:
                if (progressBarTopAuthors != null) {
                    progressBarTopAuthors.setVisibility(View.GONE);
                }
                break;
            case TopRated:
                if (progressBarTopRated != null) {
                    progressBarTopRated.setVisibility(View.GONE);
                }
                break;
            case Unrated:
                if (progressBarUnrated != null) {
                    progressBarUnrated.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Maps the list type to a StoryType and passes it, together with the title, to the host's
     * onItemSelected. Any type other than TopRated, Latest and Popular falls to the default, so
     * Unrated, for example, opens StoryType.TopRated. Only an ActivityBookListBase host reacts.
     */
    void loadActivityForType(StoryListType listType, String title) {
        FragmentActivity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                if (activity instanceof ActivityBookListBase) {
                    switch (listType) {
                        case TopRated:
                            ((ActivityBookListBase) activity).onItemSelected(StoryType.TopRated, title);
                            break;
                        case Latest:
                            ((ActivityBookListBase) activity).onItemSelected(StoryType.Latest, title);
                            break;
                        case Popular:
                            ((ActivityBookListBase) activity).onItemSelected(StoryType.Popular, title);
                            break;
                        default:
                            ((ActivityBookListBase) activity).onItemSelected(StoryType.TopRated, title);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.loadActivityForType", e);
        }
    }

    /**
     * Only asks an ActivityBookListBase host to run onStoriesChanged. No state in this fragment
     * changes.
     */
    void loadActivityForBookOfTheWeek() {
        FragmentActivity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();

                if (activity instanceof ActivityBookListBase) {
                    ((ActivityBookListBase) activity).onStoriesChanged();
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.loadActivityForBOTW", e);
        }
    }

    /**
     * Redraws from data already held, without any network call. The bookshelf and favourites are
     * reread from the database first, and then the other lists, top authors, favourites and the
     * featured book are redrawn from their fields.
     */
    public void refreshList() {
        FragmentActivity activity = null;

        try {
            if (isAdded() && !isDetached()) {
                activity = getActivity();
                reloadSavedStories();
                reloadFavouriteAuthors();
                displayStories(activity, popularStories, StoryListType.Popular);
                displayStories(activity, topRatedStories, StoryListType.TopRated);
                displayStories(activity, latestStories, StoryListType.Latest);
                displayUsers(activity, topRatedAuthors, UserListType.TopRated);
                displayUsers(activity, favouriteAuthors, UserListType.Favourite);
                displayBookOfTheWeek(activity, bookOfTheWeek);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.refreshList", e);
        }
    }

    // Context menus
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // menuInfo is expected to be a ContextMenuTagHolder whose view carries the Story as
            // its tag. The subscribe menu is inflated only for private stories, so a public story
            // gets no items from here. A failed cast is logged, and the menu keeps whatever the
            // superclass added.
            ContextMenuTagHolder tag = (ContextMenuTagHolder) menuInfo;
            Story story = (Story) tag.view.getTag();

            if (story.isPrivate) {
                getActivity().getMenuInflater().inflate(R.menu.context_story_subscribe, menu);
            }
        } catch (Exception e) {
            BookWriterTools.logException(getActivity(), "BW.FragmentExplore.onCreateContextMenu", e);
        }
    }

    /**
     * Only R.id.action_unsubscribe is handled, reading the Story from the tagged view the same way
     * onCreateContextMenu does. Every other item, and any exception, returns the superclass result
     * instead.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Story story;
        boolean ok;

        try {
            if (item.getItemId() == R.id.action_unsubscribe) {
                ContextMenuTagHolder tag = (ContextMenuTagHolder) item.getMenuInfo();
                story = (Story) tag.view.getTag();
                unsubscribeStory(story);
                ok = true;
            } else {
                ok = super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            BookWriterTools.logException(getActivity(), "BW.FragmentExplore.onContextItemSelected", e);
            ok = super.onContextItemSelected(item);
        }

        return ok;
    }
}
