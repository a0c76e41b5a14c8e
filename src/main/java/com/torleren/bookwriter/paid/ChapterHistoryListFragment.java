package com.torleren.bookwriter.paid;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.am;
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
public final class ChapterHistoryListFragment extends am {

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
	public final void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		if (j() != null) {
			if (this.j().containsKey("chapter_id")){
				chapterId = this.j().getInt("chapter_id");
			}
		}
	}
    
    @Override
    public final void x() {
        // The list is rebuilt both here and in c(Bundle).
        refreshChapters();
        super.x();
    }

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.list_with_message, container, false);
	}

	@Override
	public final void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		refreshChapters();
	}

	@Override
	public final void f() {
		this.a((ListAdapter) null);
		super.f();
	}

	@Override
	public final void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			int position = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
			// An invalid saved position clears the check on the current position instead of
			// checking row -1.
			if (position == ListView.INVALID_POSITION) {
				a().setItemChecked(activatedPosition, false);
			} else {
				a().setItemChecked(position, true);
			}
			activatedPosition = position;
		}
	}

	@Override
	public final void a(Activity activity) {
		super.a(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof ChapterSelectionCallbacks)) {
			// Fails at attach time, so while attached, callbacks always points at the activity.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (ChapterSelectionCallbacks) activity;
	}

	@Override
	public final void c() {
		// After this, clicks go to the no-op callbacks instead of a detached activity.
		super.c();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = defaultCallbacks;
	}

	@Override
	public final void a(ListView listView, View view, int position, long id) {
		// position counts header rows, so the header count is subtracted. With one header,
		// position 3 maps to historyItems index 2.
		super.a(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		callbacks.onChapterSelected(((Chapter)historyItems.get(position - listView.getHeaderViewsCount())).version);
	}

	@Override
	public final void d(Bundle outState) {
		super.d(outState);
		// The key is written only for a real position, so restore leaves the check state alone
		// when nothing was activated.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}

	private void refreshChapters() {
		if (!p()) {
			BookDatabaseHelper dh = BookDatabaseHelper.getInstance(m());
			historyItems = dh.getChapterHistory(chapterId);
			Typeface typeface = null;
			// The title and font come from the first history item. With empty history, neither is
			// set and typeface stays null.
			if (historyItems.size() > 0) {
				Book book = dh.getBook(((Chapter)historyItems.get(0)).bookId);
				Chapter curChapter = dh.getChapter(((Chapter)historyItems.get(0)).chapterId);
				FragmentActivity activity = m();
				if (activity != null) {
					((AppCompatActivity) activity).e().a("Chapter Change History");
					((AppCompatActivity) activity).e().b(book.name + " - " + curChapter.getTitle());
				}
				if (book != null) {
					try {
						String bookFont = book.font;
						if (bookFont != null) {
							typeface = BookWriterTools.getTypeface(m(), bookFont);
						}
					} catch (Exception e) {
						BookWriterTools.logException(null, "BW.FragmentChapterHistoryList.refreshChapters", e);
					}
				}
			}
			// The scroll position is read before the adapter is replaced and reapplied after it.
			// top is the first row's pixel offset, or 0 when the list has no rows.
			int index = a().getFirstVisiblePosition();
			View v = a().getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			
			a((ListAdapter) null);
			a(new ChapterAdapter(this.m(), historyItems, ChapterNumbering.ChangeDate, 
					false, true, typeface));
			a().setFastScrollEnabled(true);
			a().setSelectionFromTop(index, top);
		}
	}

	/**
	 * Callbacks used while this fragment is not attached to an activity.
	 */
	private static ChapterSelectionCallbacks defaultCallbacks = new NoOpChapterSelectionCallbacks();
}
