/*
 * Shows one Story per RecyclerView row. onCreateViewHolder picks the dark or light row layout from
 * darkTheme, attaches the book click listener once, and wraps the view in a StoryViewHolder.
 * onBindViewHolder then fills that holder from the Story at the position. It sets each view in
 * both branches of every choice, so a reused holder keeps nothing from the story it showed before.
 * Cover images are requested through the ActionListener. Clicks go to the listeners given to the
 * constructor, which find their item through the view tags set here. Rows of private stories are
 * registered for the fragment's context menu.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torleren.bookwriter.fragments.StoryListType;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

public final class StoryListAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied. Every element is cast to Story, and getItemCount reads its
     * current size.
     */
    private ArrayList stories;
    /**
     * Passed to the category listener inside the category button's tag, together with the story's
     * narration code.
     */
    private StoryListType owner;

    private View.OnClickListener bookClickListener,
            subscribeClickListener,
            categoryClickListener,
            reviewClickListener;
    /**
     * Called once per bind for stories with a script. It gets the story id, the script, the cover
     * ImageView, ImageType.Covers and the author and title views.
     */
    private ActionListener imageLoader;
    private Context context;
    private Fragment fragment;
    /**
     * Fixed at construction. It chooses both the row layout and every theme-dependent drawable, so
     * all holders of one adapter share a theme.
     */
    private boolean darkTheme;

    public StoryListAdapter(Context context, Fragment fragment, ArrayList stories, boolean darkTheme,
                            View.OnClickListener bookClickListener,
                            View.OnClickListener subscribeClickListener,
                            View.OnClickListener categoryClickListener,
                            View.OnClickListener reviewClickListener,
                            ActionListener imageLoader, StoryListType owner) {
        this.stories = stories;
        this.fragment = fragment;
        this.context = context;
        this.bookClickListener = bookClickListener;
        this.subscribeClickListener = subscribeClickListener;
        this.categoryClickListener = categoryClickListener;
        this.reviewClickListener = reviewClickListener;
        this.imageLoader = imageLoader;
        this.darkTheme = darkTheme;
        this.owner = owner;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        View storyView;
        // The layout is chosen only here, at creation, so a holder never changes theme when it is
        // rebound.
        if (darkTheme) {
            storyView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lv_story_dark, parent, false);
        } else {
            storyView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lv_story, parent, false);
        }

        // Always set the click listener on the book view
        storyView.findViewById(R.id.book).setOnClickListener(bookClickListener);

        StoryViewHolder vh = new StoryViewHolder(storyView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        StoryViewHolder sv = (StoryViewHolder) holder;
        sv.nameView.setText(((Story)stories.get(position)).title);
        sv.authorView.setText(((Story)stories.get(position)).userName);
        sv.subscribersView.setText(String.valueOf(((Story)stories.get(position)).subscribers));

        // Math.round gives a long, cast to int. For example, 3.5 becomes 4 and 2.49 becomes 2. Any
        // value that rounds outside 0 to 5, such as 5.6 to 6 or a negative average, falls to the
        // default zero-rating drawable.
        int roundedRating = (int) Math.round(((Story)stories.get(position)).averageRating);
        int ratingId = 0;
        if (darkTheme) {
            switch (roundedRating) {
                case 0:ratingId=R.drawable.rating_0_dark;break;
                case 1:ratingId=R.drawable.rating_1_dark;break;
                case 2:ratingId=R.drawable.rating_2_dark;break;
                case 3:ratingId=R.drawable.rating_3_dark;break;
                case 4:ratingId=R.drawable.rating_4_dark;break;
                case 5:ratingId=R.drawable.rating_5_dark;break;
                default:ratingId=R.drawable.rating_0_dark;break;
            }
        } else {
            switch (roundedRating) {
                case 0:ratingId=R.drawable.rating_0;break;
                case 1:ratingId=R.drawable.rating_1;break;
                case 2:ratingId=R.drawable.rating_2;break;
                case 3:ratingId=R.drawable.rating_3;break;
                case 4:ratingId=R.drawable.rating_4;break;
                case 5:ratingId=R.drawable.rating_5;break;
                default:ratingId=R.drawable.rating_0;break;
            }
        }
        sv.ratingView.setImageResource(ratingId);

        sv.ratingsCountView.setText(String.valueOf(((Story)stories.get(position)).numRatings));

        // Show or hide the new version notification
        if (((Story)stories.get(position)).synced) {
            // Set in both branches because a reused holder may still show the marker from the
            // previous story.
            sv.newVersionView.setVisibility(View.VISIBLE);
        } else {
            sv.newVersionView.setVisibility(View.GONE);
        }

        // Toggle subscription button and set click listener
        if (((Story)stories.get(position)).isPrivate) {
            // Private stories show the subscribed icon. Every other story shows the theme's
            // subscribe drawable.
            sv.subscribeButton.setImageResource(R.drawable.ic_subscribed);
        } else {
            if (darkTheme) {
                sv.subscribeButton.setImageResource(R.drawable.subscribe_dark);
            } else {
                sv.subscribeButton.setImageResource(R.drawable.subscribe);
            }
        }
        sv.subscribeButton.setOnClickListener(subscribeClickListener);
        // The whole Story is stored as the tag, so the shared subscribe listener can tell which
        // story was clicked.
        sv.subscribeButton.setTag(stories.get(position));

        // tag the cover image view with the book id
        sv.coverView.setTag(((Story)stories.get(position)).storyId);

        // The background colour comes from the title and the theme, so the cover area is coloured
        // while no image is shown.
        int bgColor = BookWriterTools.getColourForText(darkTheme, ((Story)stories.get(position)).title);

        sv.coverView.setBackgroundColor(bgColor);
        // Both views are made visible again on every bind, before they are handed to imageLoader
        // below.
        sv.authorView.setVisibility(View.VISIBLE);
        sv.nameView.setVisibility(View.VISIBLE);

        // The cover is cleared in both branches, so a reused holder never keeps the previous
        // story's image. Only stories with a script request a new one.
        if (((Story)stories.get(position)).hasScript()) {
            // set the cover to be blank until the image for this book has loaded
            sv.coverView.setImageBitmap(null);

            // load the book cover
            imageLoader.onActionSelected(((Story)stories.get(position)).storyId, ((Story)stories.get(position)).script,
                    sv.coverView, ImageType.Covers, new View[] { sv.authorView, sv.nameView });
        } else {
            // clear the cover image
            sv.coverView.setImageBitmap(null);
        }

        // The tag here is a two-element array of owner and narration, so the category listener
        // must read it as Object[].
        sv.categoryButton.setTag(new Object[] { owner, ((Story)stories.get(position)).narration });
        sv.categoryButton.setOnClickListener(categoryClickListener);
        // A story without narration shows the no_category string. Otherwise the narration code is
        // mapped to a name by BookCategory.
        if (!((Story)stories.get(position)).hasNarration()) {
            sv.categoryButton.setText(context.getString(R.string.no_category));
        } else {
            sv.categoryButton.setText(BookCategory.getNameForCode(((Story)stories.get(position)).narration));
        }

        // The reviews listener reads the Story from this tag.
        sv.reviewsButton.setTag(stories.get(position));
        sv.reviewsButton.setOnClickListener(reviewClickListener);

        // Private stories get the Story as the book view's tag and are registered for the
        // fragment's context menu. Other stories clear the tag and unregister, so a reused holder
        // never keeps the menu of an earlier private story.
        if (((Story)stories.get(position)).isPrivate) {
            sv.bookView.setTag(stories.get(position));
            fragment.registerForContextMenu(sv.bookView);
        } else {
            sv.bookView.setTag(null);
            fragment.unregisterForContextMenu(sv.bookView);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return stories.size();
    }
}
