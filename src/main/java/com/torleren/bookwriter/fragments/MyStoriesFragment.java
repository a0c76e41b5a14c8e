/*
 * Lists the user's stories from the web service, several stories per list row, and offers delete
 * and import from a context menu. Fetching runs on a background thread that stores the list in the
 * stories field and posts a message to the StoriesHandler in handler. The handler then calls
 * displayStories on its own thread. displayStories merges each fetched story with its local
 * database copy, groups the stories into rows and sets a new StoryAdapter. The list is saved in
 * onSaveInstanceState and reused by onViewCreated, so a restored fragment can skip the network.
 * Import and delete start their own named threads, while an import of a story already held locally
 * is reported through the same handler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torleren.bookwriter.adapters.StoryAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.ContextMenuTagHolder;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.model2.ListResult;

import java.util.ArrayList;
import java.util.Iterator;

public final class MyStoriesFragment extends Fragment {
	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Set by deleteStory before it starts a delete thread.
	 */
	boolean isDeleting = false;
	/**
	 * Raw list of Story objects. getStories writes it from the fetch thread, and displayStories
	 * reads it on the handler's thread. It is null until a successful fetch or a restore.
	 */
	ArrayList stories = null;

	private int activatedPosition = ListView.INVALID_POSITION;
	/**
	 * Built with Handler's no-argument constructor, so it delivers messages on the thread that
	 * constructs the fragment.
	 */
	Handler handler = new StoriesHandler(this);

	/**
	 * Passed to each StoryAdapter built in displayStories.
	 */
	private ActionListener actionListener = new AvatarRequestStarter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_my_stories,
				container, false);
		listView = (ListView) fragment.findViewById(android.R.id.list);
		progressBar = (ProgressBar) fragment.findViewById(R.id.progressBar);

		listView.setDivider(null);
		listView.setDividerHeight(0);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = null;
		try {
			activity = getActivity();

			// With saved state, the stories come from the bundle and no network fetch is made
			// unless no list was saved. A fresh start always goes to the network.
			if (savedInstanceState != null) {
				// A saved invalid position unchecks the row at the current activatedPosition. Any
				// other position is checked and becomes the new activatedPosition.
				if (savedInstanceState.containsKey("activated_position")) {
					int position = savedInstanceState
							.getInt("activated_position");

					if (position == ListView.INVALID_POSITION) {
						listView.setItemChecked(activatedPosition, false);
					} else {
						listView.setItemChecked(position, true);
					}

					activatedPosition = position;
				}

				if (savedInstanceState.containsKey("mStories"))
					stories = (ArrayList) savedInstanceState
							.getSerializable("mStories");

				// When "mStories" is missing or null, the stories are fetched again.
				if (stories != null)
					displayStories();
				else
					getSavedStories();
			} else {
				getSavedStories();
			}
		} catch (Exception e) {
			BookWriterTools
					.logException(activity, "BW.FragmentMyStories.onViewCreated", e);
		}
	}

	/**
	 * Entry point for a network load. It shows the progress bar first; without a network it shows
	 * the not-connected notice and hides the bar again before returning.
	 */
	private void getSavedStories() {
		FragmentActivity activity = null;
		try {
			if (!isAdded())
				return;
			if (isDetached())
				return;
			activity = getActivity();
			if (activity == null)
				return;
			showProgress();
			if (!BookWriterTools.isNetworkAvailable(activity)) {
				BookWriterTools.showNetworkNotConnected(activity);
				hideProgress();
				return;
			}
			refreshStories();
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyStories.getSavedStories", e);
		}
	}

	/**
	 * Clears the adapter so old rows vanish while loading, then starts the RefreshStories thread.
	 * The isAdded and isDetached check is repeated just before the thread starts.
	 */
	private void refreshStories() {
		FragmentActivity activity = null;
		try {
			// Launch thread to go fetch stories.
			if (isAdded() && !isDetached()) {
				activity = getActivity();
				showProgress();
				listView.setAdapter(null);

				if (isAdded() && !isDetached()) {
					// Launch thread for the initial refresh.
					Thread thread = new Thread(
							new MyStoriesRefresher(this));
					thread.setName("RefreshStories");
					thread.start();
				}
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyStories.refreshStories", e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		FragmentActivity activity = null;
		try {
			activity = getActivity();
			super.onSaveInstanceState(outState);

			// A position is saved only when one is active, which matches onViewCreated restoring
			// it only when the key exists.
			if (activatedPosition != ListView.INVALID_POSITION) {
				outState.putInt("activated_position", activatedPosition);
			}

			// Stored even when null, so a restored null list fetches the stories again.
			outState.putSerializable("mStories", stories);
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyStories.onSaveInstanceState", e);
		}
	}

	/**
	 * Returns how many covers fit across the screen: display width divided by density, divided by
	 * cover width, rounded down. For example, width 1080 with density 3 gives 360, and a cover
	 * width of 120 gives 3 per row. A failure or an unattached fragment gives 1, and a screen
	 * narrower than one cover gives 0.
	 */
	private int getNumBooksWide() {
		FragmentActivity activity = null;
		try {
			if (!isAdded())
				return 1;
			if (isDetached())
				return 1;

			activity = getActivity();

			// Get number of cells per row.
			return (int) Math.floor(BookWriterTools.getDisplayWidth(activity)
					/ BookWriterTools.getDensity(activity)
					/ BookWriterTools.getCoverWidth());
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"FragmentMyStories.getNumBooksWide", e);
		}
		return 1;
	}

	/**
	 * Makes the web call on the calling thread and hands the outcome to handler. On success the
	 * filtered items are stored in fragment.stories before arg1 = 1 is sent. On failure arg1 = 0
	 * carries an Object[] of the ErrorCode and the error text, the shape StoriesHandler case 0
	 * casts to. Without a network it shows the notice and posts ReloadRunnable to the UI thread.
	 */
	static void getStories(MyStoriesFragment fragment, String userId) {
		if (fragment.isAdded() && !fragment.isDetached()) {
			Activity activity = fragment.getActivity();
			if (activity != null) {
				try {
					if (BookWriterTools.isNetworkAvailable(activity)) {
						Message message = fragment.handler.obtainMessage();
						ListResult result = WebInterface.storyGetForUser(
								activity, userId);
						if (result.code == ErrorCode.NoError) {
							fragment.stories = BookWriterTools.filterUnderEighteen(
									activity, result.items);
							message.arg1 = 1;
							message.arg2 = 2;
						} else {
							message.arg1 = 0;
							message.obj = new Object[] {
									result.code,
									activity.getString(R.string.error_getting_stories) };
						}
						fragment.handler.sendMessage(message);
					} else {
						BookWriterTools.showNetworkNotConnected(activity);
						activity.runOnUiThread(new ReloadRunnable(fragment));
					}
				} catch (Exception e) {
					BookWriterTools.logException(activity,
							"BW.FragmentMyStories.getStories", e);
				}
			}
		}
	}

	/**
	 * Rebuilds the list from stories while keeping the scroll position: the first visible row and
	 * its top offset are read before the new adapter is set and reapplied afterwards. With stories
	 * null, only the empty-list message is shown and the old adapter stays.
	 */
	final void displayStories() {
		FragmentActivity activity = null;
		try {
			if (!isAdded())
				return;
			if (isDetached())
				return;

			activity = getActivity();
			if (activity == null)
				return;

			// Remember current scroll position.
			int firstVisiblePosition = 0;
			int topPosition = 0;

			// getChildAt(0) is null when the list has no rows, leaving the offset at 0. An
			// IllegalStateException here is swallowed, and the restore uses whatever was read
			// before it.
			try {
				firstVisiblePosition = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				topPosition = (v == null) ? 0 : v.getTop();
			} catch (IllegalStateException ise) {
			}

			ArrayList<Story[]> data = new ArrayList<Story[]>();
			ArrayList<Story> tempList = new ArrayList<Story>();
			int numPerRow = getNumBooksWide();

			if (stories != null) {
				// The local copies are read once per call and reused for every fetched story.
				BookDatabaseHelper dh = BookDatabaseHelper
						.getInstance(activity);
				ArrayList listOfDownloadedStories = null;
				listOfDownloadedStories = dh.getStories();

				if (stories != null) {
					if (stories.size() > 0) {
						Iterator iterator = stories.iterator();
						while (iterator.hasNext()) {
							Story story = (Story) iterator.next();

							Story currentStory = findMatchingStory(
									listOfDownloadedStories, story);
							// When a fetched story has a local copy, changed counts, rating or
							// text fields are copied onto that copy and written with
							// updateStoryStats. The local object then replaces the fetched one in
							// the list, so its other fields are kept.
							if (currentStory != null) {
								// Check for changes and update DB as necessary.
								if (story.subscribers != currentStory.subscribers
										|| story.averageRating != currentStory.averageRating
										|| story.numRatings != currentStory.numRatings
										|| !BookWriterTools.stringsEqual(
												story.narration,
												currentStory.narration)
										|| !BookWriterTools.stringsEqual(
												story.script,
												currentStory.script)
										|| !BookWriterTools.stringsEqual(
												story.userName,
												currentStory.userName)
										|| !BookWriterTools.stringsEqual(
												story.language,
												currentStory.language)
										|| !BookWriterTools.stringsEqual(
												story.synopsis,
												currentStory.synopsis)
										|| !BookWriterTools.stringsEqual(
												story.title,
												currentStory.title)) {
									currentStory.subscribers = story.subscribers;
									currentStory.averageRating = story.averageRating;
									currentStory.numRatings = story.numRatings;
									currentStory.narration = story.narration;
									currentStory.script = story.script;
									currentStory.userName = story.userName;
									currentStory.language = story.language;
									currentStory.synopsis = story.synopsis;
									currentStory.title = story.title;
									dh.updateStoryStats(currentStory);
								}
								story = currentStory;
							}

							// Groups stories into rows of numPerRow: 7 stories with numPerRow 3
							// give rows of 3, 3 and 1, the last added by the leftover check below.
							// With numPerRow 0 the size never matches, so every story lands in one
							// final row.
							tempList.add(story);
							if (tempList.size() == numPerRow) {
								data.add(tempList.toArray(new Story[0]));
								tempList = new ArrayList<Story>();
							}
						}
						if (tempList.size() > 0) {
							data.add(tempList.toArray(new Story[0]));
							tempList = new ArrayList<Story>();
						}
					}
				}
				boolean isDarkTheme = false;
				int layoutId = R.layout.lv_story;
				// The row layout and the adapter's dark flag follow the theme: a non-light theme
				// gets lv_story_dark.
				if (!MyApplication.isLightTheme(getActivity())) {
					layoutId = R.layout.lv_story_dark;
					isDarkTheme = true;
				}
				StoryAdapter adapter = new StoryAdapter(activity, this,
						layoutId, isDarkTheme, data, null, null, null, null,
						numPerRow, actionListener, null, true);
				listView.setAdapter(adapter);

				// Restore scroll position.
				try {
					listView.setSelectionFromTop(firstVisiblePosition,
							topPosition);
				} catch (IllegalStateException ise) {
				}

				TextView txtMessage = (TextView) getView().findViewById(
						R.id.txtMessage);
				// The empty-list message shows only when the fetched list has no stories.
				if (stories == null || stories.size() == 0) {
					txtMessage.setVisibility(TextView.VISIBLE);
				} else {
					txtMessage.setVisibility(TextView.GONE);
				}
			} else {
				TextView txtMessage = (TextView) getView().findViewById(
						R.id.txtMessage);
				txtMessage.setVisibility(TextView.VISIBLE);
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyStories.displayStories", e);
		}
	}

	/**
	 * Linear search by storyId. It returns the first local story with the same id, or null when
	 * there is none or the local list is null.
	 */
	private static Story findMatchingStory(ArrayList listOfDownloadedStories,
			Story originalStory) {
		if (listOfDownloadedStories != null) {
			Iterator iterator = listOfDownloadedStories.iterator();
			while (iterator.hasNext()) {
				Story story = (Story) iterator.next();
				if (story.storyId.equals(originalStory.storyId))
					return story;
			}
		}
		return null;
	}

	final void showProgress() {
		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	final void hideProgress() {
		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.GONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!isAdded())
			return;
		if (isDetached())
			return;

		try {
			FragmentActivity activity = getActivity();
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.context_my_story, menu);
		} catch (Exception e) {
			BookWriterTools
					.logException(null,
							"BW.FragmentMyStories.onCreateContextMenu", e);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Each handled branch returns true to consume the item, even after a logged failure. Other
		// items go to the superclass.
		if (isAdded() && !isDetached()) {
			try {
				if (item.getItemId() == R.id.action_delete) {
					// The Story is the tag of the view held by the ContextMenuTagHolder that the
					// menu info is cast to.
					ContextMenuTagHolder holder = (ContextMenuTagHolder) item
							.getMenuInfo();
					Story story = (Story) holder.view.getTag();
					if (!isAdded())
						return true;
					if (isDetached())
						return true;
					FragmentActivity activity = getActivity();
					try {
						// The actual delete waits for confirmation in DeleteStoryConfirmListener.
						BookWriterTools.showYesNoDialog(
								activity,
								activity.getString(R.string.delete_story),
								activity.getString(R.string.delete_story_detail), true,
								new DeleteStoryConfirmListener(this, story), null);
						return true;
					} catch (Exception e) {
						BookWriterTools.logException(activity,
								"BW.FragmentMyStories.onContextItemSelected", e);
						return true;
					}
				} else if (item.getItemId() == R.id.action_import) {
					// Import story --> first, check to see if BW already has the
					// book.
					// If it does, notify and don't do anything. If not, download
					// it.

					// First, see if the book is already there.
					ContextMenuTagHolder holder = (ContextMenuTagHolder) item
							.getMenuInfo();
					Story story = (Story) holder.view.getTag();

					FragmentActivity activity = null;

					try {
						if (!isAdded())
							return true;
						if (isDetached())
							return true;
						activity = getActivity();

						BookDatabaseHelper dh = BookDatabaseHelper
								.getInstance(activity);
						ArrayList<Book> localBooks = dh
								.getBooks(BookFilter.All);
						Book localBook = null;
						// A book whose storyId matches the id of the story to
						// import is the same story.
						boolean bFound = false;
						// Local books without a storyId are skipped, and the first match ends the
						// scan, so localBook is set exactly when bFound is true.
						for (Book book : localBooks) {
							if (book.storyId == null)
								continue;
							else if (book.storyId.equals(story.storyId)) {
								bFound = true;
								localBook = book;
								break;
							}
						}

						// A story not found locally is downloaded on a "Downloading Story" thread.
						// A found one is not downloaded again; instead an arg1 = 3 message with
						// title and detail goes to handler, which shows a message box.
						if (!bFound) {
							Thread thread = new Thread(new ImportStoryRunnable(
									this, story));
							thread.setName("Downloading Story");
							thread.start();
						} else {
							if (localBook.flagged) {
								// Notify that the book is already there and has
								// been deleted.
								Message message = handler.obtainMessage();
								message.arg1 = 3;
								String s1 = activity
										.getString(R.string.book_already_found);
								String s2 = activity
										.getString(R.string.book_already_found_deleted_detail)
										+ localBook.name;
								message.obj = new String[] { s1, s2 };
								handler.sendMessage(message);
							} else {
								// Notify that the book is already there and has not
								// been deleted.
								Message message = handler.obtainMessage();
								message.arg1 = 3;
								String s1 = activity
										.getString(R.string.book_already_found);
								String s2 = activity
										.getString(R.string.book_already_found_detail)
										+ localBook.name;
								message.obj = new String[] { s1, s2 };
								handler.sendMessage(message);
							}
						}
						return true;
					} catch (Exception e) {
						BookWriterTools.logException(activity,
								"FragmentMyStories.importStory", e);
						return true;
					}
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception e) {
				BookWriterTools
						.logException(null,
								"BW.FragmentMyStories.onContextItemSelected", e);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the progress bar and starts a deletion thread only when isDeleting is false. While it
	 * stays true, repeated calls do nothing.
	 */
	static void deleteStory(MyStoriesFragment fragment, Story story) {
		if (!fragment.isDeleting) {
			fragment.isDeleting = true;
			fragment.showProgress();
			Thread thread = new Thread(new DeleteStoryRunnable(fragment, story));
			thread.setName("Deleting Story");
			thread.start();
		}
	}

}
