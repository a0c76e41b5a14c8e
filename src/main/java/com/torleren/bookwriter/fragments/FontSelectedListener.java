/*
 * Saves the font picked in the book details font spinner, then reports the change through
 * BookDetailsFragment.notifyBookDetailsChanged. The entry labelled with the default_font string is
 * stored as a null font. The book is reloaded by bookId, and nothing is written when its stored
 * key already matches the pick. Any exception is logged, not rethrown.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.FontEntry;

final class FontSelectedListener implements AdapterView.OnItemSelectedListener {
	private BookDetailsFragment activity;
	FontSelectedListener(BookDetailsFragment activity){
		this.activity = activity;
	}
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Activity myActivity = null;
		try{
			if (!activity.isAdded()) return;
			if (activity.isDetached()) return;
			myActivity = activity.getActivity();
			ArrayAdapter <FontEntry> adapter = ((ArrayAdapter <FontEntry>)activity.fontSpinner.getAdapter());
			FontEntry font = adapter.getItem(position);
			// The default entry is recognised by its label text, not by its key, so it must keep
			// the exact default_font string as its label.
			if (font.label.equals(myActivity.getString(R.string.default_font))) font = null;			
			BookDatabaseHelper db = BookDatabaseHelper.getInstance(myActivity);
			Book book = db.getBook(activity.bookId);
			// Returns early when both are null or both keys are equal, so picking the font already
			// stored causes no write and no notification.
			if (book.font == null && font == null || book.font != null && font != null && book.font.equals(font.key)) return;
			if (font == null)
				book.font = null;
			else
				book.font = font.key;
			db.updateBook(book, true);
			// notifyBookDetailsChanged runs only after a real change has been saved.
			BookDetailsFragment.notifyBookDetailsChanged(myActivity);
		} catch (Exception e) {
			// myActivity may still be null here if the failure came before getActivity was
			// reached.
			BookWriterTools.logException(myActivity, "BW.FragmentBookDetails.populateSpinners", e);
		}		
	}
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {		
	}
}
