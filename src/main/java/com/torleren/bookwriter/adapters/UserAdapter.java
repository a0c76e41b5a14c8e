/*
 * Shows one User per ListView row. getView reuses convertView or inflates layoutId, sets the name,
 * tags the profile image with the user id and requests the picture named after that id with
 * ImageType.Users. If inflation fails, the error is logged and null is returned. Errors while
 * binding are logged and the view is still returned. A null observer passed to
 * unregisterDataSetObserver is ignored rather than handed to the base class.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

public final class UserAdapter extends ArrayAdapter {
	
	private ActionListener imageLoader;
    private int layoutId;

	public UserAdapter(Context context, int rLayoutId, ArrayList users, ActionListener imageLoader) {
		super(context, rLayoutId, users);
        layoutId = rLayoutId;
		this.imageLoader = imageLoader;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View userView = null;

		if (convertView == null) {
            try {
                userView = LayoutInflater.from(getContext()).inflate(layoutId, null, false);
            } catch (Exception e) {
                BookWriterTools.logException(this.getContext(), "BW.AdapterUser.getView", e);
                // Returns null, because userView was never assigned when inflation threw.
                return userView;
            }
		} else {
			userView = convertView;
		}

        try {
            User user = (User) getItem(position);

            TextView nameView = (TextView) userView
                    .findViewById(R.id.txtAuthor);
            ImageView profileImageView = (ImageView) userView
                    .findViewById(R.id.img_user_profile);

            // tag the profile image view with the user id
            profileImageView.setTag(user.userId);

            nameView.setText(user.userName);

            // The file name is the user id plus ".jpg", for example u1.jpg.
            imageLoader.onActionSelected(user.userId, "" + user.userId + ".jpg",
                    profileImageView, ImageType.Users, null);
        } catch (Exception e) {
            BookWriterTools.logException(this.getContext(), "BW.AdapterUser.getView", e);
        }

		return userView;
	}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // only pass a non-null observer on to the base method
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
