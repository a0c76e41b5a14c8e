/*
 * Click handler that calls editSynopsis on the held BookDetailsFragment and logs any exception it
 * throws instead of letting it escape the click.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ChangeBookNameClickListener implements View.OnClickListener {
	private BookDetailsFragment fragment;
	ChangeBookNameClickListener(BookDetailsFragment activity) {
		this.fragment = activity;
	}
	@Override
	public final void onClick(View view) {
		try {
			fragment.editSynopsis();
		} catch (Exception e) {
			BookWriterTools.logException(null, "BW.FragmentBookDetails.onViewCreated.btnChangeBookName.onClick", e);
		}
	}
}
