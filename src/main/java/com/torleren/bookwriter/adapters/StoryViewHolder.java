/*
 * Holds the views of one StoryListAdapter row, each looked up once by id when the holder is built.
 * The adapter reads the package-visible fields directly on every bind and never needs findViewById
 * again.
 */
package com.torleren.bookwriter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.views.ViewGroupWithContextInfo;

public final class StoryViewHolder extends RecyclerView.ViewHolder {

    /**
     * The root book view. The adapter tags it and registers or unregisters it for the context
     * menu, and onCreateViewHolder sets its click listener.
     */
    ViewGroupWithContextInfo bookView;
    TextView nameView, authorView, subscribersView, newVersionView, ratingsCountView;
    ImageButton subscribeButton;
    ImageView ratingView, coverView;
    Button categoryButton;
    RelativeLayout reviewsButton;

    public StoryViewHolder(View v) {
        super(v);
        this.bookView = (ViewGroupWithContextInfo) v.findViewById(R.id.book);
        this.nameView = (TextView) v.findViewById(R.id.txtBookName);
        this.authorView = (TextView) v.findViewById(R.id.txtAuthor);
        this.subscribersView = (TextView) v.findViewById(R.id.txtSubscribers);
        // Held here only for the list adapter. StoryOrUserAdapter looks this view up each time it
        // needs it.
        this.newVersionView = (TextView) v.findViewById(R.id.txtNewVersion);
        this.ratingView = (ImageView) v.findViewById(R.id.rating);
        this.subscribeButton = (ImageButton) v.findViewById(R.id.subscribe);
        this.coverView = (ImageView) v.findViewById(R.id.img_bookcover);
        this.ratingsCountView = (TextView) v.findViewById(R.id.num_ratings);
        this.categoryButton = (Button) v.findViewById(R.id.btnCategory);
        this.reviewsButton = (RelativeLayout) v.findViewById(R.id.btn_reviews);

    }

}
