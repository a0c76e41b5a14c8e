/*
 * Provides do-nothing callbacks so the fragment can call its callbacks safely while no activity is
 * attached.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.model.Book;

final class NullBookListCallbacks implements BookListCallbacks {
	@Override
	public void onItemSelected(int id) {
	}

	@Override
	public void onShowReviews(Book book) {
	}

	@Override
	public void onPublishBook(int id) {
	}

	@Override
	public void onCollaborateBook(int id) {
	}
}
