/*
 * Saves the age rating picked in the book details age spinner. The spinner position becomes a
 * minimum age, the book is reloaded from the database by the fragment's bookId, and it is written
 * back only when its rating differs. Selections that arrive while the fragment is not added or is
 * detached are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

final class AgeSelectedListener implements AdapterView.OnItemSelectedListener {
	private BookDetailsFragment activity;
	AgeSelectedListener(BookDetailsFragment activity){
		this.activity = activity;
	}
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
		if (!activity.isAdded() || activity.isDetached()) return;
		Activity myActivity = activity.getActivity();
		int age = 0;
		// Positions 0 to 4 map to 1, 11, 13, 15 and 18, and any other position leaves age at 0.
		// For example, position 2 stores 13.
		switch (selectedPosition) {
		case 0:
			age = 1;
			break;
		case 1:
			age = 11;
			break;
		case 2:
			age = 13;
			break;
		case 3:
			age = 15;
			break;
		case 4:
			age = 18;
			break;
		}
		BookDatabaseHelper db = BookDatabaseHelper.getInstance(myActivity);
		Book book = db.getBook(activity.bookId);
		// The age_default toast is shown whenever the stored rating is 0, before the new age is
		// compared and saved.
		if (book.ageRating == 0)
			Toast.makeText(myActivity, myActivity.getString(R.string.age_default), Toast.LENGTH_SHORT).show();
		if (book.ageRating != age) {
			book.ageRating = age;
			db.updateBook(book, true);
		}
	}
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
