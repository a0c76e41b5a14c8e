/*
 * Backs a ListView in which each item is a StoryResult[] holding one row of books or of users.
 * getView reuses or inflates the row container and decides whether to show the heading. It then
 * empties the row and inflates a fresh child for every result: bookLayout for stories, userLayout
 * otherwise. Each child is filled in and added with equal weight. If the row is shorter than the
 * maximum for its kind, a weighted spacer pads the rest. Any exception is logged and the row view
 * is returned as far as it was built.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.StoryResult;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.views.ViewGroupWithContextInfo;

import java.util.ArrayList;

public final class StoryOrUserAdapter extends ArrayAdapter {

    /**
     * Read only at the inflation at the top of getView. After that, getView declares a local
     * LinearLayout with the same name, so later uses of storiesLayout refer to that local, not to
     * this id.
     */
    private int storiesLayout = R.layout.lv_stories;
    /**
     * Layout ids supplied by the caller for each book entry and each user entry within a row.
     */
    private int bookLayout, userLayout;
    private View.OnClickListener bookClickListener, subscribeClickListener,
            categoryClickListener, reviewClickListener, userClickListener;
    private ActionListener imageLoader;
    /**
     * Used only to size the trailing spacer. Rows are not split here, so each array in the list
     * must already hold at most this many entries for the layout to line up.
     */
    private int maxBooksPerRow;
    private int maxUsersPerRow;
    private boolean darkTheme;

    public StoryOrUserAdapter(Context context, int bookLayout, int userLayout, boolean darkTheme,
                              ArrayList stories,
                              View.OnClickListener bookClickListener,
                              View.OnClickListener subscribeClickListener,
                              View.OnClickListener categoryClickListener,
                              View.OnClickListener reviewClickListener,
                              View.OnClickListener userClickListener,
                              int maxBooksPerRow, int maxUsersPerRow,
                              ActionListener imageLoader) {
        // The list's items must be StoryResult[] arrays, because getView casts every item to that
        // type.
        super(context, R.layout.lv_stories, stories);
        this.bookLayout = bookLayout;
        this.userLayout = userLayout;
        this.darkTheme = darkTheme;
        this.bookClickListener = bookClickListener;
        this.subscribeClickListener = subscribeClickListener;
        this.categoryClickListener = categoryClickListener;
        this.reviewClickListener = reviewClickListener;
        this.userClickListener = userClickListener;
        this.maxBooksPerRow = maxBooksPerRow;
        this.maxUsersPerRow = maxUsersPerRow;
        this.imageLoader = imageLoader;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View storiesView = null;
        try {
            if (convertView == null) {
                // Inflated with a null parent, so the container is created without layout
                // parameters from the list.
                storiesView = LayoutInflater.from(getContext()).inflate(storiesLayout, null, false);
            } else {
                storiesView = convertView;
            }

            // sResults[0] is read below, so each row needs at least one entry. An empty array
            // throws, and the exception is caught and logged at the end.
            final StoryResult[] sResults = (StoryResult[]) getItem(position);

            // get a LayoutInflater
            final LayoutInflater mInflater = LayoutInflater.from(this.getContext());

            //// get the LinearLayout for this row of books
            final LinearLayout storiesLayout = (LinearLayout) storiesView.findViewById(R.id.stories);

            // if it's the first row then add a heading
            // or if we have changed from user to book then add a heading

            TextView heading = (TextView) storiesView.findViewById(R.id.txtTitle);

            // if this is the first row, then show the heading
            if (position == 0) {
                // The first row always gets a heading, chosen by whether its first entry is a
                // story.
                heading.setVisibility(View.VISIBLE);

                if (sResults[0].isStory()) {
                    heading.setText(R.string.books);
                } else {
                    heading.setText(R.string.users);
                }
            } else {
                // not the first row, so check if we have changed from story to user
                // or vice versa, and need to display the heading
                StoryResult[] previousSResult = (StoryResult[]) getItem(position-1);
                // Only the first entry of each row is compared. For rows [books], [books],
                // [users], row 1 hides its heading and row 2 shows the users heading.
                if (sResults[0].isStory() != previousSResult[0].isStory()) {
                    heading.setVisibility(View.VISIBLE);
                    if (sResults[0].isStory()) {
                        heading.setText(R.string.books);
                    } else {
                        heading.setText(R.string.users);
                    }
                } else {
                    // Hidden explicitly, because a reused convertView may come from a row that
                    // showed a heading.
                    heading.setVisibility(View.GONE);
                }
            }

            // now remove any existing views from this row
            storiesLayout.removeAllViews();

            // Children are inflated anew on every call, so reusing convertView saves only the
            // container and heading, not the entries.
            for (int x = 0; x < sResults.length; x++) {

                if (sResults[x].isStory()) {
                    // Inflated against parent only to resolve layout attributes and not attached
                    // to it. It is added to the row below with its own parameters.
                    RelativeLayout book = (RelativeLayout) mInflater.inflate(bookLayout, parent, false);

                    // BOOK SPECIFIC ITEMS
                    ViewGroupWithContextInfo reference = (ViewGroupWithContextInfo) book
                            .findViewById(R.id.book);
                    TextView nameView = (TextView) reference
                            .findViewById(R.id.txtBookName);
                    TextView authorView = (TextView) reference
                            .findViewById(R.id.txtAuthor);
                    TextView subscribersView = (TextView) reference
                            .findViewById(R.id.txtSubscribers);
                    ImageView ratingView = (ImageView) reference
                            .findViewById(R.id.rating);
                    ImageButton subscribeButton = (ImageButton) reference
                            .findViewById(R.id.subscribe);
                    ImageView coverView = (ImageView) reference
                            .findViewById(R.id.img_bookcover);
                    TextView ratingsCountView = (TextView) reference
                            .findViewById(R.id.num_ratings);
                    Button categoryButton = (Button) reference
                            .findViewById(R.id.btnCategory);
                    RelativeLayout reviewsButton = (RelativeLayout) reference
                            .findViewById(R.id.btn_reviews);

                    nameView.setText(sResults[x].story.title);
                    authorView.setText(sResults[x].story.userName);
                    subscribersView.setText(String.valueOf(sResults[x].story.subscribers));

                    // Same rounding as in StoryListAdapter: a rounded value outside 0 to 5 shows
                    // the zero-rating drawable.
                    int roundedRating = (int) Math.round(sResults[x].story.averageRating);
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
                    ratingView.setImageResource(ratingId);
                    ratingsCountView.setText(String.valueOf(sResults[x].story.numRatings));

                    // The book click listener reads the Story from the tag on the entry's root.
                    reference.setOnClickListener(this.bookClickListener);
                    reference.setTag(sResults[x].story);

                    // There is no else branch, because the entry was freshly inflated, so the
                    // layout's own visibility stays when the story is not synced.
                    if (sResults[x].story.synced) {
                        reference.findViewById(R.id.txtNewVersion).setVisibility(View.VISIBLE);
                    }

                    // Zero width with weight 1 gives every entry an equal share of the row. Each
                    // margin is 5 dp converted to pixels and truncated to int. At density 2.0 that
                    // is 10 px, and at density 1.5 it is 7 px.
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    lparams.setMargins((int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())));
                    storiesLayout.addView(book, lparams);

                    // Toggle subscription button and set click listener
                    if (sResults[x].story.isPrivate) {
                        // Same icon choice as the list adapter: subscribed for private stories,
                        // otherwise the theme's subscribe drawable.
                        subscribeButton.setImageResource(R.drawable.ic_subscribed);
                    } else {
                        if (darkTheme) {
                            subscribeButton.setImageResource(R.drawable.subscribe_dark);
                        } else {
                            subscribeButton.setImageResource(R.drawable.subscribe);
                        }
                    }
                    subscribeButton.setOnClickListener(subscribeClickListener);
                    subscribeButton.setTag(sResults[x].story);

                    // Get the cover for this book
                    int bgColor = BookWriterTools.getColourForText(darkTheme, sResults[x].story.title);
                    // The colour comes from the title, so the cover area is coloured before or
                    // without an image.
                    coverView.setBackgroundColor(bgColor);
                    // The cover view is tagged with the story id, as in StoryListAdapter.
                    coverView.setTag(sResults[x].story.storyId);
                    authorView.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.VISIBLE);
                    // The view looked up again here is the same img_bookcover view held in
                    // coverView.
                    if (sResults[x].story.hasScript()) {
                        imageLoader.onActionSelected(sResults[x].story.storyId, sResults[x].story.script,
                                (ImageView) reference.findViewById(R.id.img_bookcover), ImageType.Covers,
                                new View[] { authorView, nameView });
                    } else {
                        // clear the cover image
                        coverView.setImageBitmap(null);
                    }

                    // Only the narration code is stored here, whereas StoryListAdapter stores an
                    // Object[] of owner and narration.
                    categoryButton.setTag(sResults[x].story.narration);
                    categoryButton.setOnClickListener(categoryClickListener);
                    if (!sResults[x].story.hasNarration()) {
                        categoryButton.setText(this.getContext().getString(R.string.no_category));
                    } else {
                        categoryButton.setText(BookCategory.getNameForCode(sResults[x].story.narration));
                    }

                    reviewsButton.setTag(sResults[x].story);
                    reviewsButton.setOnClickListener(reviewClickListener);

                } else {
                    // add a user view (user)
                    RelativeLayout user = (RelativeLayout) mInflater.inflate(userLayout, parent, false);

                    // USER SPECIFIC ITEMS
                    ViewGroupWithContextInfo reference = (ViewGroupWithContextInfo) user.findViewById(R.id.user);
                    TextView authorView = (TextView) reference
                            .findViewById(R.id.txtAuthor);
                    ImageView profileImageView = (ImageView) reference
                            .findViewById(R.id.img_user_profile);
                    TextView subscribersView = (TextView) reference
                            .findViewById(R.id.txtSubscribers);
                    // The profile image is tagged with the user id, as in UserAdapter.
                    profileImageView.setTag(sResults[x].alternate.userId);
                    authorView.setText(sResults[x].alternate.userName);
                    subscribersView.setText(String.valueOf(sResults[x].alternate.followers));

                    // The file name is the user id plus ".jpg", so an id of u1 requests u1.jpg. No
                    // extra views are passed to the loader for users.
                    imageLoader.onActionSelected(sResults[x].alternate.userId, "" + sResults[x].alternate.userId + ".jpg",
                            profileImageView, ImageType.Users, null);

                    // set click listener for this user
                    reference.setTag(new String[] { sResults[x].alternate.userId, sResults[x].alternate.userName });
                    // The user listener reads the tag as String[]: index 0 is userId and index 1
                    // is userName.
                    reference.setOnClickListener(this.userClickListener);

                    // Same equal weight and 5 dp margins as a book entry, so mixed densities give
                    // matching spacing.
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    lparams.setMargins((int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())),
                            (int) ((float) 5 * BookWriterTools.getDensity(getContext())));
                    storiesLayout.addView(user, lparams);
                }

            }

            // if this row has a user or story, add a clear panel to take up spare space at the end
            if (sResults[0].isStory()) {
                // does this row have less than the maximum books
                if (sResults.length < this.maxBooksPerRow) {
                    // The weight equals the number of missing entries, so the real entries keep
                    // the width they have in a full row. With 3 books per row and 1 present, the
                    // spacer takes weight 2, and its left and right margins are each 2 × 5 dp. At
                    // density 2.0 that is 20 px per side, or 40 px in total, the same as the
                    // margins two more entries would add.
                    View spacer = new View(getContext());
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, ((float) this.maxBooksPerRow - (float) sResults.length));
                    lparams.setMargins(((int) ((float) this.maxBooksPerRow - (float) sResults.length)) * (int) ((float) 5 * BookWriterTools.getDensity(getContext())), 0,
                            ((int) ((float) this.maxBooksPerRow - (float) sResults.length)) * (int) ((float) 5 * BookWriterTools.getDensity(getContext())), 0);
                    storiesLayout.addView(spacer, lparams);
                }
            } else {
                // does this row have less than the maximum users
                if (sResults.length < this.maxUsersPerRow) {
                    // Same padding rule for user rows, using maxUsersPerRow.
                    View spacer = new View(getContext());
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, ((float) this.maxUsersPerRow - (float) sResults.length));
                    lparams.setMargins(((int) ((float) this.maxUsersPerRow - (float) sResults.length)) * (int) ((float) 5 * BookWriterTools.getDensity(getContext())), 0,
                            ((int) ((float) this.maxUsersPerRow - (float) sResults.length)) * (int) ((float) 5 * BookWriterTools.getDensity(getContext())), 0);
                    storiesLayout.addView(spacer, lparams);
                }

            }

            return storiesView;

        } catch (Exception e) {
            // The exception is logged and execution falls through to return the container. That
            // view is null only if inflation itself failed.
            BookWriterTools.logException(this.getContext(), "BW.AdapterStoryOrUser.getView", e);
        }

        return storiesView;
    }

    /**
     * The platform's observable throws IllegalArgumentException for a null observer, so a null is
     * dropped here instead.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // only pass a non-null observer on to the base method
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

}
