/*
 * Caches the name, follower count and profile image views of one UserListAdapter row, each looked
 * up once at construction and read directly by that adapter.
 */
package com.torleren.bookwriter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleren.bookwriter.paid.R;

public final class UserViewHolder extends RecyclerView.ViewHolder {

    TextView authorView, subscribersView;
    ImageView profileImageView;

    public UserViewHolder(View v) {
        super(v);
        this.authorView = (TextView) v.findViewById(R.id.txtAuthor);
        this.profileImageView = (ImageView) v.findViewById(R.id.img_user_profile);
        this.subscribersView = (TextView) v.findViewById(R.id.txtSubscribers);
    }

}
