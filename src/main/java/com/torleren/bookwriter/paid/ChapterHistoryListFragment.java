package com.torleren.bookwriter.paid;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torleren.bookwriter.adapters.ChapterAdapter;
import com.torleren.bookwriter.adapters.ChapterNumbering;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * Lists the stored versions of one chapter. Clicking a row reports that row's version to the host
 * activity.
 */
public final class ChapterHistoryListFragment extends ListFragment {

	/**
	 * Stays -1 unless chapter_id is in the arguments.
	 */
	private int chapterId = -1;
	
	private ArrayList historyItems = null;
	
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private ChapterSelectionCallbacks callbacks = defaultCallbacks;

	/**
	 * The current activated item position.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;

	// Reads the chapter id from the fragment arguments.
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (this.getArguments().containsKey("chapter_id")){
				chapterId = this.getArguments().getInt("chapter_id");
			}
		}
	}
    
    @Override
    public final void onResume() {
        // The list is rebuilt both here and in onActivityCreated(Bundle).
        refreshChapters();
        super.onResume();
    }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_with_message, container, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshChapters();
	}

	@Override
	public final void onDestroyView() {
		this.setListAdapter((ListAdapter) null);
		super.onDestroyView();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			int position = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
			// An invalid saved position clears the check on the current position instead of
			// checking row -1.
			if (position == ListView.INVALID_POSITION) {
				getListView().setItemChecked(activatedPosition, false);
			} else {
				getListView().setItemChecked(position, true);
			}
			activatedPosition = position;
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof ChapterSelectionCallbacks)) {
			// Fails at attach time, so while attached, callbacks always points at the activity.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (ChapterSelectionCallbacks) activity;
	}

	@Override
	public final void onDetach() {
		// After this, clicks go to the no-op callbacks instead of a detached activity.
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = defaultCallbacks;
	}

	@Override
	public final void onListItemClick(ListView listView, View view, int position, long id) {
		// position counts header rows, so the header count is subtracted. With one header,
		// position 3 maps to historyItems index 2.
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		callbacks.onChapterSelected(((Chapter)historyItems.get(position - listView.getHeaderViewsCount())).version);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only for a real position, so restore leaves the check state alone
		// when nothing was activated.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}

	private void refreshChapters() {
		if (!isDetached()) {
			BookDatabaseHelper dh = BookDatabaseHelper.getInstance(getActivity());
			historyItems = dh.getChapterHistory(chapterId);
			Typeface typeface = null;
			// The title and font come from the first history item. With empty history, neither is
			// set and typeface stays null.
			if (historyItems.size() > 0) {
				Book book = dh.getBook(((Chapter)historyItems.get(0)).bookId);
				Chapter curChapter = dh.getChapter(((Chapter)historyItems.get(0)).chapterId);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					((AppCompatActivity) activity).getSupportActionBar().setTitle("Chapter Change History");
					((AppCompatActivity) activity).getSupportActionBar().setSubtitle(book.name + " - " + curChapter.getTitle());
				}
				if (book != null) {
					try {
						String bookFont = book.font;
						if (bookFont != null) {
							typeface = BookWriterTools.getTypeface(getActivity(), bookFont);
						}
					} catch (Exception e) {
						BookWriterTools.logException(null, "BW.FragmentChapterHistoryList.refreshChapters", e);
					}
				}
			}
			// The scroll position is read before the adapter is replaced and reapplied after it.
			// top is the first row's pixel offset, or 0 when the list has no rows.
			int index = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			
			setListAdapter((ListAdapter) null);
			setListAdapter(new ChapterAdapter(this.getActivity(), historyItems, ChapterNumbering.ChangeDate, 
					false, true, typeface));
			getListView().setFastScrollEnabled(true);
			getListView().setSelectionFromTop(index, top);
		}
	}

	/**
	 * Callbacks used while this fragment is not attached to an activity.
	 */
	private static ChapterSelectionCallbacks defaultCallbacks = new NoOpChapterSelectionCallbacks();
}
