/*
 * Carries the results of explore-screen background work back to the fragment on the handler's
 * thread. Workers post a Message whose arg1 selects an error, loaded data, a saved-story load or a
 * bookshelf refresh, and whose arg2 names the list concerned. The handler then reads the matching
 * list field from the fragment, redraws it, and either hides that section's progress bar or shows
 * its error text. The fragment must be added and attached, or the message is dropped, and any
 * exception is logged with the message's fields.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Calling super() with no Looper binds this handler to the constructing thread, so worker results
 * are handled on that thread.
 */
final class ExploreHandler extends Handler {
    /**
     * The fragment whose lists and views handleMessage reads and updates; it is fixed at
     * construction.
     */
    private ExploreFragment fragment;
    
    ExploreHandler(ExploreFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // Declared outside the try so the catch block can pass whatever activity was obtained, or
        // null if the failure came first.
        FragmentActivity activity = null;
        try {
            // Messages arriving when fragment.isAdded() fails or fragment.isDetached() holds are
            // dropped.
            if (!fragment.isAdded()) {
                return;
            }
            if (fragment.isDetached()) {
                return;
            }
            activity = fragment.getActivity();
            // arg1 selects the action: 0 error, 1 data ready, 2 load saved stories, 3 refresh the
            // bookshelf with an optional toast. Other values are ignored.
            switch (msg.arg1) {
                case 0: { // error
                    // The error payload must be {ErrorCode, String}. arg2 names the section to
                    // close.
                    if (activity != null) {
                        // data[0] must be the ErrorCode and data[1] the message text, so an array
                        // built in the other order makes these casts throw.
                        Object[] data = (Object[]) msg.obj;
                        BookWriterTools.showErrorToast(activity, (String) data[1], (ErrorCode) data[0]);
                        // Error arg2 codes are 0 bookshelf, 1 top rated, 2 latest, 3 popular, 4
                        // top authors, 5 book of the week, 6 unrated. Subscribe errors leave arg2
                        // at 0 and land on the bookshelf case.
                        switch (msg.arg2) {
                            case 0:
                                // The bookshelf case redraws whatever savedStories holds instead
                                // of showing any error text.
                                fragment.displayStories(activity, fragment.savedStories, StoryListType.MyBookshelf);
                                break;
                            case 1:
                                fragment.hideProgress(BookListType.TopRated);
                                // Each online section pairs hideProgress with making its own error
                                // text visible. For example, arg2 = 3 hides the Popular bar and
                                // shows errorPopularText.
                                fragment.errorTopRatedText.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                fragment.hideProgress(BookListType.Latest);
                                fragment.errorLatestText.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                fragment.hideProgress(BookListType.Popular);
                                fragment.errorPopularText.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                fragment.hideProgress(BookListType.TopAuthors);
                                fragment.errorAuthorsText.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                fragment.hideProgress(BookListType.BOTW);
                                fragment.errorBotwText.setVisibility(View.VISIBLE);
                                break;
                            // An arg2 value above 6 matches no case, so only the toast is shown
                            // for it.
                            case 6:
                                fragment.hideProgress(BookListType.Unrated);
                                fragment.errorUnratedText.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    break;
                }
                case 1: {
                    // The numbering differs from the error branch after 5: here 6 is favourite
                    // authors and 7 is unrated.
                    switch (msg.arg2) {
                        // The bookshelf and favourite authors cases make no hideProgress call.
                        case 0: fragment.displayStories(activity, fragment.savedStories, StoryListType.MyBookshelf); break;
                        case 1: {
                            // Each data case reads a list field that the worker filled before
                            // posting. For example, arg2 = 2 draws latestStories as the Latest
                            // list and then hides its bar.
                            fragment.displayStories(activity, fragment.topRatedStories, StoryListType.TopRated);
                            fragment.hideProgress(BookListType.TopRated);
                            break;
                        }
                        case 2: {
                            fragment.displayStories(activity, fragment.latestStories, StoryListType.Latest);
                            fragment.hideProgress(BookListType.Latest);
                            break;
                        }
                        case 3: {
                            fragment.displayStories(activity, fragment.popularStories, StoryListType.Popular);
                            fragment.hideProgress(BookListType.Popular);
                            break;
                        }
                        case 4: {
                            // Top authors is the one user list, so it is drawn with displayUsers
                            // rather than displayStories.
                            fragment.displayUsers(activity, fragment.topRatedAuthors, UserListType.TopRated);
                            fragment.hideProgress(BookListType.TopAuthors);
                            break;
                        }
                        case 5: {
                            // The book of the week is shown from the single bookOfTheWeek field
                            // through its own display method.
                            fragment.displayBookOfTheWeek(activity, fragment.bookOfTheWeek);
                            fragment.hideProgress(BookListType.BOTW);
                            break;
                        }
                        case 6: {
                            // Favourite authors are rebuilt by reloadFavouriteAuthors instead of
                            // being drawn from a stored list.
                            fragment.reloadFavouriteAuthors();
                            break;
                        }
                        case 7: {
                            // This is the last data case, so an arg2 above 7 redraws nothing.
                            fragment.displayStories(activity, fragment.unratedStories, StoryListType.Unrated);
                            fragment.hideProgress(BookListType.Unrated);
                            break;
                        }
                    }
                    break;
                }
                case 2:
                    // arg1 2 only triggers loadSavedStories; arg2 and obj are not read.
                    fragment.loadSavedStories();
                    break;
                case 3: {
                    // The shelf is reloaded before any toast is shown, so arg1 3 with a null obj
                    // still refreshes it.
                    fragment.reloadSavedStories();
                    // Only a String obj produces a toast; any other obj value is ignored.
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            // arg1, arg2 and obj are logged so the failing message can be identified.
            BookWriterTools.logExceptionWithDetails(activity, "FragmentExplore.messageHandler.handleMessage", "arg1 = " + String.valueOf(msg.arg1) + "\narg2 = " + String.valueOf(msg.arg2) + "\nObj = " + (msg.obj == null ? "NULL" : msg.obj.toString()), e);
        }
    }
}
