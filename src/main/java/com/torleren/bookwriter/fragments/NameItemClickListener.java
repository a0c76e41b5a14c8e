/*
 * Passes the tapped Name's ID to the list's listener. The position is reduced by the header count,
 * so with one header, position 3 selects names[2].
 */
package com.torleren.bookwriter.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.model.Name;

final class NameItemClickListener implements AdapterView.OnItemClickListener {
	private FragmentNameList list;

	NameItemClickListener(FragmentNameList nameList) {
		list = nameList;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// send this event up to any listeners
		list.listener.onNameSelected(((Name) list.names.get(
				position
						- list.listView.getHeaderViewsCount())).nameId);
	}
}
