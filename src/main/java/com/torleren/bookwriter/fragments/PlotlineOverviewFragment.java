/*
 * Shows the plotlines of one book in a list and keeps the activity title set to that book's name.
 * onCreate reads book_id from the arguments into bookId and sets the title. onCreateView inflates
 * the layout, keeps its views and hands this fragment to the edit, back and next click listeners.
 * onResume reloads the plotlines and their item counts for bookId and rebuilds the list adapter
 * through showPlotlines. bookId must be set before onResume queries the database, and listView
 * from onCreateView must exist before showPlotlines runs.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torleren.bookwriter.adapters.PlotlineAdapter;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

public final class PlotlineOverviewFragment extends Fragment {
	/**
	 * Package-private, so the click listeners in this package, which receive this fragment, can
	 * reach these views.
	 */
	TextView item1Text;
	TextView item2Text;
	ListView listView;

	/**
	 * Stays -1 when the arguments are missing or lack a "book_id" entry.
	 */
	private int bookId = -1;
	/**
	 * Raw lists filled in onResume and passed together to PlotlineAdapter; both are null until the
	 * first resume.
	 */
	private ArrayList plotlines = null;
	private ArrayList plotlineCounts = null;
	/**
	 * Held from onCreateView only to attach the listeners and the themed icon.
	 */
	private ImageButton editButton;
	private Button backButton;
	private Button nextButton;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Without arguments or a book_id entry, the rest of the setup is skipped and the title
			// is left unchanged.
			if (getArguments() == null)
				return;

			if (!getArguments().containsKey("book_id"))
				return;

			// With the key present, the stored int is taken as is, including 0 or a negative id.
			bookId = getArguments().getInt("book_id");

			// Must follow the bookId assignment, since refreshName looks the book up by that id.
			refreshName();
		} catch (Exception x) {
			BookWriterTools.logException(getActivity(), "BW.FragmentPlotlines.onCreate", x);
		}
	}

	/**
	 * Reads the book for bookId from the database and writes its name into the host activity's
	 * title; failures are logged, not thrown.
	 */
	private void refreshName() {
		Activity activity = null;
		try {
			if (!isDetached()) {
				activity = getActivity();

				if (activity != null) {
					Book b = BookDatabaseHelper.getInstance(activity).getBook(bookId);
					// Falls back to a fixed title when the book or its name is missing.
					if (b == null || b.name == null)
						activity.setTitle("Book Not available");
					else
						activity.setTitle(b.name);
				}
			}
		} catch (Exception x) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.refreshName", x);
		}
	}

	@Override
	public final void onResume() {
		Activity activity = null;
		try {
			// getActivity is null before attach and after detach, so the database helper is asked
			// for only while attached.
			if (isAdded() && !isDetached()) {
				activity = getActivity();
				BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);

				// Both lists are reloaded together so the adapter gets counts for the same book as
				// the plotlines.
				plotlines = dbh.getPlotlines(bookId);
				plotlineCounts = dbh.getPlotlineItems(bookId);

				showPlotlines();
			}
		} catch (Exception x) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.refreshPlotlines", x);
		}

		// The super call still runs when reloading fails, because the exception is caught above.
		super.onResume();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View view = inflater.inflate(R.layout.fragment_plotlinesoverview, container, false);

		editButton = (ImageButton) view.findViewById(R.id.btnEdit);
		backButton = (Button) view.findViewById(R.id.btnBack);
		nextButton = (Button) view.findViewById(R.id.btnNext);

		item1Text = (TextView) view.findViewById(R.id.txtItem1);
		item2Text = (TextView) view.findViewById(R.id.txtItem2);
		// The list uses the platform id android.R.id.list, so the layout must declare that id.
		listView = (ListView) view.findViewById(android.R.id.list);

		// Starting labels match selected index 0, shown as index plus one and plus two, the same
		// way the back and next listeners set them.
		item1Text.setText("1");
		item2Text.setText("2");

		editButton.setOnClickListener(new ShowPlotlinesClickListener(this));
		backButton.setOnClickListener(new BackClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));

		// The edit icon is picked to match the current light or dark theme.
		if (MyApplication.isLightTheme(getActivity()))
			editButton.setImageResource(R.drawable.ic_edit);
		else
			editButton.setImageResource(R.drawable.ic_edit_dark);

		return view;
	}

	/**
	 * Rebinds listView to a new PlotlineAdapter over the current plotlines and counts; it reads
	 * fields set in onCreateView and onResume, so it only works after both have run.
	 */
	private void showPlotlines() {
		FragmentActivity activity = null;
		try {
			if (isAdded() && !isDetached()) {
				activity = getActivity();

				// keep the scroll position across the adapter reset
				int index = listView.getFirstVisiblePosition();

				// Pixel offset of the first visible row, 0 when the list has no rows, so the
				// partial scroll is restored too.
				View v = listView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();

				// The adapter is replaced rather than updated, which is why the scroll state is
				// read first and reapplied afterwards.
				listView.setAdapter(null);
				listView.setAdapter(new PlotlineAdapter(activity, plotlines, plotlineCounts));
				listView.setFastScrollEnabled(true);
				// Example: with row 12 first visible and its top at -30 pixels, the new adapter
				// shows row 12 again, shifted up by 30.
				listView.setSelectionFromTop(index, top);
			}
		} catch (Exception x) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.showPlotlines", x);
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_chapter, menu);
	}
}
