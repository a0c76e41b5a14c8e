/*
 * Only calls the stories fragment's hideProgress, on whichever thread runs it.
 */
package com.torleren.bookwriter.fragments;

final class ReloadRunnable implements Runnable {

	private MyStoriesFragment fragment;

	ReloadRunnable(MyStoriesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.hideProgress();
	}

}
