package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Editor for one name of a book. Tracks unsaved edits in changed, and can replace uses of the name
 * in chapter text with a name variable.
 */
public final class NameDetailFragment extends Fragment {
	private Name name;
	boolean changed = false;
	private String changedKey = "mChanged";
	private String nameKey = "mName";
	private AutoCompleteTextView groupField;
	private EditText titleField;
	private EditText firstNameField;
	private EditText surnameField;
	private EditText nicknameField;
	private EditText detailsField;
	private NameCallbacks callbacks;
	private TextWatcher textWatcher;
	/**
	 * Shared no-op callbacks used while detached, so callbacks is never null.
	 */
	private static NameCallbacks DEFAULT_CALLBACKS = new NullNameCallbacks();
	/**
	 * A match counts only when the next character is one of these; the end of the text counts as a
	 * space.
	 */
	private String punctuation = " \t\r\n`¬\\|!\"\\£$%^&*()_+-=[]{};'#:@~,./<>?€";

	public NameDetailFragment() {
		callbacks = DEFAULT_CALLBACKS;
		textWatcher = new NameTextWatcher(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Without name_id the name stays null, the fields stay empty, and saveName fails into
			// the log.
			if (getArguments().containsKey("name_id")) {
				// get the name to edit from the database
				int nameID = getArguments().getInt("name_id");
				BookDatabaseHelper db = BookDatabaseHelper
						.getInstance(getActivity());
				name = db.getName(nameID);
			}
			if (savedInstanceState == null) {
				changed = false;
			} else {
				// restore the changed flag if the activity was recreated
				if (savedInstanceState.containsKey(changedKey)) {
					changed = (boolean) savedInstanceState
							.getBoolean(changedKey);
				}
			}
		} catch (Exception e) {
			BookWriterTools.logException(getActivity(),
					"BW.FragmentNameDetail.onCreate", e);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_name_detail,
				viewGroup, false);
		groupField = (AutoCompleteTextView) view.findViewById(R.id.group);
		titleField = (EditText) view.findViewById(R.id.title);
		firstNameField = (EditText) view.findViewById(R.id.first_name);
		surnameField = (EditText) view.findViewById(R.id.surname);
		nicknameField = (EditText) view.findViewById(R.id.nickname);
		detailsField = (EditText) view.findViewById(R.id.details);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity a = null;
		try {
			if (isAdded() && !isDetached()) {
				a = getActivity();
				if (savedInstanceState != null) {
					// check if the activity was recreated and a name was
					// selected
					if (savedInstanceState.containsKey(nameKey)) {
						name = (Name) savedInstanceState.getSerializable(nameKey);
					}
				}
				// a name is selected - display what we have
				if (name != null) {
					groupField.setText(name.type);
					titleField.setText(name.part4);
					// The no_name_set placeholder is kept out of the first name field, so a later
					// save does not store it as a real name.
					if (!name.part1
							.equals(a
									.getString(R.string.no_name_set))) {
						firstNameField.setText(name.part1);
					}
					surnameField.setText(name.part2);
					nicknameField.setText(name.part5);
					detailsField.setText(name.part3);

					// and display the book name as the title
					BookDatabaseHelper db = BookDatabaseHelper
							.getInstance(a);
					// name.order is used as the book key here and for the groups and chapters
					// below.
					Book book = db
							.getBook(name.order);
					a.setTitle(book.name);
					if (name.part1 != null && name.part2 != null
							&& ((AppCompatActivity) a).getSupportActionBar() != null) {
						((AppCompatActivity) a).getSupportActionBar()
								.setSubtitle(name.toString());
					}
					// and get the list of names to add to the groups suggested
					// list
					ArrayList<String> groups = db
							.getGroupNames(name.order);
					ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(
							a,
							android.R.layout.select_dialog_item,
							groups);
					// Group suggestions appear after the first typed character.
					groupField.setThreshold(1);
					groupField.setAdapter(groupAdapter);
				}	
				// Watchers are added after the fields are filled above, so loading the name does
				// not set changed.
				groupField.addTextChangedListener(textWatcher);
				titleField.addTextChangedListener(textWatcher);
				firstNameField.addTextChangedListener(textWatcher);
				surnameField.addTextChangedListener(textWatcher);
				nicknameField.addTextChangedListener(textWatcher);
				detailsField.addTextChangedListener(textWatcher);
			}
		} catch (Exception e) {
			BookWriterTools.logException(a,
					"BW.FragmentNameDetail.onViewCreated", e);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NameCallbacks, otherwise attaching fails.
		if (!(activity instanceof NameCallbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		this.callbacks = (NameCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset so callbacks never refers to an activity the fragment has left.
		this.callbacks = DEFAULT_CALLBACKS;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the changed flag is saved; the name is read again from name_id in onCreate.
		savedInstanceState.putBoolean(changedKey, changed);
	}

	public void clearChanged() {
		changed = false;
	}

	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Copies every field, trimmed, into name and saves it. changed is cleared and onNameSaved
	 * called only if the update does not throw.
	 */
	public void saveName(Context context) {
		try {
			// get the current name and update the database
			BookDatabaseHelper db = BookDatabaseHelper
					.getInstance(context);
			name.type = groupField.getText().toString().trim();
			name.part1 = firstNameField.getText().toString().trim();
			name.part2 = surnameField.getText().toString().trim();
			name.part3 = detailsField.getText().toString().trim();
			name.part4 = titleField.getText().toString().trim();
			name.part5 = nicknameField.getText().toString().trim();	
			// and save back to the database
			db.updateName(name);
			changed = false;
			callbacks.onNameSaved();
			// and update the title
			if (name.part1 != null
					&& name.part2 != null
					&& context instanceof AppCompatActivity
					&& ((AppCompatActivity) context).getSupportActionBar() != null) {
				((AppCompatActivity) context)
						.getSupportActionBar()
						.setSubtitle(name.part1 + " " + name.part2);
			}
		} catch (Exception e) {
			BookWriterTools.logException(context,
					"BW.FragmentNameDetail.saveName", e);
		}
	}

	public int getNameId() {
		return name.nameId;
	}

	// Finds occurrences of the current name in the book and replaces with a
	// name variable.
	public void replaceNameInBook() {
		Activity a = null;
		try {
			if (isAdded() && !isDetached()) {
				a = getActivity();
				// first save any edits to the name
				saveName(a);
				BookDatabaseHelper db = BookDatabaseHelper
						.getInstance(a);
				// loop through all the chapters looking for instances of the
				// name
				ArrayList<Chapter> chapters = db
						.getChapters(name.order);
				ArrayList<String> nameVariants = name.getNameVariants();
				// Variants with the most spaces go first, so "Mr John Smith" becomes one variable
				// before "John" alone could match inside it.
				Collections.sort(nameVariants,
						new SpaceCountComparator());

				int totalChanges = 0;
				for (Chapter chapter : chapters) {
					ReplaceResult r = replaceNameInChapter(a,
							chapter, nameVariants);
					if (r != null) {
						totalChanges += r.count;
						// A chapter is written back whenever replacement did not fail, even with
						// zero matches.
						chapter.setScript(r.text);
						db.saveChapter(chapter);

					}
				}
				// notify the user how many changes have been made
				Toast.makeText(
						a,
						a.getString(
								R.string.names_updated)
								.replace(
										"[CHANGED]",
										String.valueOf(totalChanges)),
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			BookWriterTools.logException(a,
					"BW.FragmentNameDetail.findUseOfNameInBook", e);
		}
	}

	// Finds occurrences of the name variants in the chapter and replaces them
	// with a name variable. Returns the new version of the chapter and the
	// number of text replacements that were made, or null on error.
	private ReplaceResult replaceNameInChapter(Activity a,
			Chapter chapter, ArrayList<String> nameVariants) {
		try {
			// Works on a copy of the script; the chapter itself is only updated by the caller.
			String newChapter = chapter.getScript();
			int totalReplacements = 0;
			// now loop through the whole chapter replacing every name with a
			// variable, starting with the variants that have the most words,
			// and only where the match is preceded and followed by
			// punctuation or whitespace
			for (String nameChange : nameVariants) {
				boolean match = true;
				int start = 0;
				do {
					int index = newChapter.indexOf(nameChange,
							start);
					if (index == -1) {
						match = false;
					} else {
						// Past the end of the text the next character is treated as a space, so a
						// name ending the chapter still matches.
						String ch = " ";
						if (index
								+ nameChange.length() < newChapter
								.length()) {
							ch = newChapter.substring(
									index
											+ nameChange.length(),
									index
											+ nameChange.length()
											+ 1);
						}
						// if the next character and any previous character are
						// punctuation then it's a match - otherwise just move on
						if (punctuation.indexOf(ch
								.charAt(0)) >= 0
								&& (index == 0 || punctuation.indexOf(newChapter
										.charAt(index - 1)) >= 0)) {
							if (index > 0) {
								newChapter = newChapter.substring(
										0,
										index)
										+ "[@"
										+ name.nameId
										+ "|"
										+ name
												.getMatchType(nameChange)
										+ "]"
										+ newChapter.substring(
												index
														+ nameChange.length(),
												newChapter.length());
								totalReplacements++;
							} else {
								// special case of being the first
								// bit of text
								newChapter = "[@"
										+ name.nameId
										+ "|"
										+ name
												.getMatchType(nameChange)
										+ "]"
										+ newChapter.substring(
												index
														+ nameChange.length(),
												newChapter.length());
								totalReplacements++;
							}
							// The text has shifted, so searching restarts from 0. Example: nameId
							// 5 turns "Ann went" into "[@5|" plus the match type plus "] went".
							start = 0;
						} else {
							// Not bounded by punctuation; look again from one character further
							// on.
							start = index + 1;
						}
					}
				} while (match);
			}
			return new ReplaceResult(totalReplacements, newChapter);
		} catch (Exception e) {
			BookWriterTools.logException(a,
					"BW.FragmentNameDetail.findUseOfNameInChapter", e);
		}
		return null;
	}

}
