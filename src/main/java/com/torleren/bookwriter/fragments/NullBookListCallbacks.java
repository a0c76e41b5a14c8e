package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.model.Book;

/**
 * Does nothing for every callback; used while no activity is attached.
 */
final class NullBookListCallbacks implements BookListCallbacks {
	@Override
	public void onItemSelected(int id) {
	}

	@Override
	public void onBookSelected(Book book) {
	}

	@Override
	public void onItemDeleted(int id) {
	}

	@Override
	public void onItemPublished(int id) {
	}
}
