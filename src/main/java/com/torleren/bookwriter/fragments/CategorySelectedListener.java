/*
 * Saves the category picked in the book details category spinner. The BookCategory at the selected
 * position is read from the spinner's own adapter, the book is reloaded by the fragment's bookId,
 * and the category code is written back only when it changed. Selections are ignored while the
 * fragment is not added or is detached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

final class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
	private BookDetailsFragment activity;
	CategorySelectedListener(BookDetailsFragment activity){
		this.activity = activity;
	}
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!activity.isAdded() || activity.isDetached()) return;
		FragmentActivity myActivity = activity.getActivity();
		// The cast relies on categorySpinner being filled with an ArrayAdapter of BookCategory, so
		// position indexes the same list the user sees.
		ArrayAdapter <BookCategory> adapter = ((ArrayAdapter <BookCategory>)activity.categorySpinner.getAdapter());
		BookCategory category = adapter.getItem(position);
		BookDatabaseHelper db = BookDatabaseHelper.getInstance(myActivity);
		Book book = db.getBook(activity.bookId);
		// A null stored category always counts as a change, so the first pick is saved, while an
		// equal code skips the database write.
		if (book.category == null || !book.category.equals(category.code)) {
			book.category = category.code;
			db.updateBook(book, true);
		}
	}
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
