/*
 * Saves the language picked in the book details language spinner. The CodedName at the selected
 * position gives the code, the book is reloaded by the fragment's bookId, and the code is written
 * back when it differs or none was stored. Selections that arrive while the fragment is not added
 * or is detached are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.CodedName;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
	private BookDetailsFragment activity;
	LanguageSelectedListener(BookDetailsFragment activity){
		this.activity = activity;
	}
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!activity.isAdded() || activity.isDetached()) return;
		Activity myActivity = activity.getActivity();
		// The cast relies on languageSpinner holding an ArrayAdapter of CodedName, so the position
		// picks the matching entry.
		ArrayAdapter <CodedName> adapter = ((ArrayAdapter <CodedName>)activity.languageSpinner.getAdapter());
		CodedName entry = adapter.getItem(position);
		BookDatabaseHelper db = BookDatabaseHelper.getInstance(myActivity);
		Book book = db.getBook(activity.bookId);
		// With no stored language, the language_default toast is shown, and because null always
		// counts as a change, the picked code is then saved.
		if (book.language == null)
			Toast.makeText(myActivity, myActivity.getString(R.string.language_default), Toast.LENGTH_SHORT).show();
		if (book.language == null || !book.language.equals(entry.code)) {
			book.language = entry.code;
			db.updateBook(book, true);
		}
	}
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
