/*
 * Opens the conversation for a tapped message row. The row's tag must be a String array of at
 * least three items, passed as item id, user id and item info to MessagesFragment.loadUserProfile.
 * Rows with no tag or fewer items are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;
import android.widget.AdapterView;

final class MessageItemClickListener implements AdapterView.OnItemClickListener {
    private MessagesFragment fragment;

    MessageItemClickListener(MessagesFragment owner) {
        fragment = owner;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag() != null) {
            String[] items = (String[]) view.getTag();
            if (items.length >= 3) {
                MessagesFragment.loadUserProfile(fragment, items[0], items[1], items[2]);
            }
        }
    }
}
