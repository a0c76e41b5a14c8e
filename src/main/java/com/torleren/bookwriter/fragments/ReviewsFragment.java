/*
 * Shows the ratings and reviews of one story. It is opened either with a book_id, whose local Book
 * supplies the story id and the title, or directly with a STORY_ID. Once the view exists and the
 * network is available, it starts LoadReviewsTask on a new thread. That task fills reviews and
 * posts to ReviewsHandler, which calls refreshList and hideProgress. The package-private fields
 * are shared with those helper classes, and the row listeners created here are passed to each new
 * ReviewAdapter.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torleren.bookwriter.adapters.ReviewAdapter;
import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

public final class ReviewsFragment extends Fragment
{
    /**
     * The story id used for every web call; while it is null the fragment loads nothing.
     */
    String storyId;
    /**
     * -1 means there is no local book. That turns off row menus and conversation taps, and skips
     * stamping the book's last-checked date.
     */
    int bookId = -1;
    /**
     * Raw list written by LoadReviewsTask on a worker thread and read by refreshList on the UI
     * thread; it is null until the first successful load.
     */
    ArrayList reviews = null;
    /**
     * Created along with the fragment, so messages are delivered on the looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new ReviewsHandler( this );
    private ProgressBar progressBar;
    private ListView listView;
    private ActionListener avatarListener = new ReviewerAvatarListener(this);
    private View.OnClickListener profileClickListener = new ProfileClickListener(this);
    private View.OnClickListener conversationClickListener = new ConversationClickListener(this);
    /**
     * All four row listeners are created once per fragment and reused every time refreshList
     * builds a new adapter.
     */
    private View.OnClickListener reportClickListener = new ReviewMenuClickListener(this);

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {
            if ( getArguments() != null )
            {
                // book_id takes precedence over STORY_ID when both keys are present.
                if ( getArguments().containsKey( "book_id" ) )
                {
                    bookId = getArguments().getInt( "book_id" );

                    // If no book row exists for the id, bookId keeps its value but storyId stays
                    // null, so onViewCreated starts no load.
                    Book book = BookDatabaseHelper.getInstance( getActivity() ).getBook( bookId );

                    if ( book != null )
                    {
                        storyId = book.storyId;

                        Activity context = getActivity();
                        context.setTitle( context.getString( R.string.title_reviews ) + " : " + book.name );
                    }
                }
                else if ( getArguments().containsKey( "STORY_ID" ) )
                {
                    storyId = getArguments().getString( "STORY_ID" );
                }
            }
        }
        catch ( final Exception ex )
        {
            BookWriterTools.logException( getActivity(), "BW.FragmentReviews.onCreate", ex );
        }
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container , Bundle savedInstanceState)
    {
        View view = inflater.inflate( R.layout.fragment_reviews, container, false );

        progressBar = ( ProgressBar ) view.findViewById( R.id.progressBar );
        listView = ( ListView ) view.findViewById( android.R.id.list );

        return view;
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        if ( isAdded() && !isDetached() )
        {
            FragmentActivity context = getActivity();

            // Without a story id no request is made and the progress bar keeps its layout-defined
            // visibility.
            if ( context != null && storyId != null )
            {
                //check if there is internet access
                if ( BookWriterTools.isNetworkAvailable( context ) )
                {
                    // Progress is shown before the thread starts, so it stays visible until
                    // ReviewsHandler hides it on success or on error.
                    showProgress();

                    //start thread and get reviews
                    Thread thread = new Thread( new LoadReviewsTask(this) );
                    thread.setName( "GetRatings" );
                    thread.start();
                }
                else
                {
                    BookWriterTools.showNetworkNotConnected( context );
                    hideProgress();
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        //reset list view
        listView.setAdapter( null );

        super.onDestroyView();
    }

    /**
     * Rebuilds the adapter from reviews while keeping the scroll position, then shows or hides the
     * empty-list message. ReviewsHandler calls it after a load and after a report.
     */
    public void refreshList()
    {
        FragmentActivity context = null;
        try
        {
            if ( isAdded() && !isDetached() )
            {
                context = getActivity();

                if ( context != null )
                {
                    // view position
                    int index = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt( 0 );
                    int top = ( v == null ) ? 0 : v.getTop();

                    int textViewResourceId;

                    // The row layout follows the app theme, with a separate layout for the dark
                    // theme.
                    if ( MyApplication.isLightTheme( context ) )
                    {
                        textViewResourceId = R.layout.lv_review;
                    }
                    else
                    {
                        textViewResourceId = R.layout.lv_review_dark;
                    }

                    // Row menus are shown only when the fragment was opened from a local book.
                    boolean showMenus = bookId != -1;

                    //get list adapter
                    ReviewAdapter adapter = new ReviewAdapter( context, textViewResourceId, reviews, avatarListener, profileClickListener, conversationClickListener, reportClickListener, showMenus );

                    listView.setAdapter( adapter );

                    // set view position
                    listView.setSelectionFromTop( index, top );

                    final View rootView = getView();

                    //get message label
                    final TextView txtMessage = ( TextView ) rootView.findViewById( R.id.txtMessage );

                    // show message label if there is no reviews
                    if ( reviews == null || reviews.size() == 0 )
                    {
                        txtMessage.setVisibility( View.VISIBLE );
                        txtMessage.setText( R.string.no_ratings );
                    }
                    else
                    {
                        txtMessage.setVisibility( View.GONE );
                    }
                }
            }
        }
        catch ( final Exception ex )
        {
            BookWriterTools.logException( context, "BW.FragmentReviews.refreshNames", ex );
        }
    }

    /**
     * progressBar is null until onCreateView has run, and calls before that do nothing.
     */
    void showProgress()
    {
        if ( progressBar != null )
        {
            progressBar.setVisibility( View.VISIBLE );
        }
    }

    void hideProgress()
    {
        if ( progressBar != null )
        {
            progressBar.setVisibility( View.GONE );
        }
    }
}
