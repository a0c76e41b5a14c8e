/*
 * Removes a tag when its button is clicked. The clicked view's text is taken as the tag, removed
 * from the book loaded by the owner's bookId, and saved, and then the owner's tag row is rebuilt.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class TagRemoveListener implements View.OnClickListener {
	private BookDetailsFragment owner;

	TagRemoveListener(BookDetailsFragment owner) {
		this.owner = owner;
	}
	
	
	@Override
	public void onClick( View v ) {
		FragmentActivity activity = null;
		
		try {
			if (this.owner.isAdded() == false)
				return;
			
			if (this.owner.isDetached())
				return;
			
			// The text is the uppercased form that refreshTags put on the button, so that is the
			// form removeTag receives.
			TextView txt = (TextView)v;
			String tag = txt.getText().toString();
			
			activity = this.owner.getActivity();
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.owner.bookId);
			
			book.removeTag(tag);
			
			dbHelper.updateBook(book, true);
			// Rebuilding the row drops the button of the removed tag.
			this.owner.refreshTags();
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.refreshTags.onClickListener", ex);
		}
		
	}
	
	

}
