package com.torleren.bookwriter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;

import java.util.ArrayList;

/**
 * Shows one User per item from the caller's list, kept by reference, not copied. Every element
 * must be a User because each bind casts it.
 */
public final class UserListAdapter extends RecyclerView.Adapter {
    private ArrayList users;

    private View.OnClickListener userClickListener;
    private ActionListener imageLoader;
    private boolean darkTheme;

    public UserListAdapter(ArrayList users, boolean darkTheme, View.OnClickListener userClickListener,
                           ActionListener imageLoader) {
        this.users = users;
        this.userClickListener = userClickListener;
        this.imageLoader = imageLoader;
        this.darkTheme = darkTheme;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // create a new view
        if (darkTheme) {
            // Both layouts must contain R.id.user and the ids UserViewHolder looks up. The user
            // click listener is attached once per created view, not per bind.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lv_user_dark, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lv_user, parent, false);
        }

        // Always set the click listener on the user view
        view.findViewById(R.id.user).setOnClickListener(this.userClickListener);

        UserViewHolder vh = new UserViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        UserViewHolder uv = (UserViewHolder) holder;

        // The author view carries the whole User as its tag, while the profile image carries only
        // the id.
        uv.authorView.setTag(users.get(position));
        uv.authorView.setText(((User) users.get(position)).userName);

        // tag the profile image view with the user id
        uv.profileImageView.setTag(((User) users.get(position)).userId);

        // set the image view to nothing until we've loaded a new image
        uv.profileImageView.setImageBitmap(null);

        uv.subscribersView.setText(String.valueOf(((User) users.get(position)).followers));

        // The image name is the user id plus ".jpg", so id "abc" loads "abc.jpg".
        this.imageLoader.onActionSelected(((User) users.get(position)).userId, "" + ((User) users.get(position)).userId + ".jpg",
                uv.profileImageView, ImageType.Users, null);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return users.size();
    }
}
