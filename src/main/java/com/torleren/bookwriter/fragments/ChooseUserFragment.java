/*
 * Dialog that lets the user search for other users and pick one. The search button starts
 * SearchUsersTask on a background thread, which stores results in users and posts a message to
 * handler. ChooseUserHandler then fills listView or shows a no-results message, and hides
 * progressBar. Clicking a row passes the user to the host activity. The listeners and handler all
 * hold this fragment and read its package-private fields directly, so the views must be bound in
 * onCreateView before any of them run.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.paid.R;

import java.util.ArrayList;

public final class ChooseUserFragment extends android.support.v4.app.DialogFragment {
	ListView listView = null;
	ProgressBar progressBar = null;
	private ImageButton searchButton = null;
	EditText searchText = null;

	/** the list of users found by the search. */
	ArrayList users = null;

	/**
	 * Created along with the fragment, so messages from the search thread are handled on the
	 * thread that built it.
	 */
	Handler handler = new ChooseUserHandler(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_choose_user,
				container, false);
		getDialog().setTitle(this.getString(R.string.choose_user));

        listView = (ListView)view.findViewById(android.R.id.list);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_circular);
        searchButton = (ImageButton)view.findViewById(R.id.btnSearch);
        searchText = (EditText)view.findViewById(R.id.txtSearch);
        // The listeners are fields set when the fragment is constructed, so they already exist
        // when they are attached here.
        listView.setOnItemClickListener(itemClickListener);
        searchButton.setOnClickListener(searchClickListener);

		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private AdapterView.OnItemClickListener itemClickListener = new UserItemClickListener(this);
	 
	private View.OnClickListener searchClickListener = new SearchClickListener(this);

	ActionListener avatarRequestListener = new AvatarRequestListener(this);
}
