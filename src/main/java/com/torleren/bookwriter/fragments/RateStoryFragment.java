/*
 * Dialog that lets the user rate a story with a rating bar and review text, reading the story id
 * and version from its arguments. Tapping the submit button disables it and starts
 * SubmitReviewTask on a new thread. That task reads the widgets and posts the result to
 * RateStoryHandler, which re-enables the button and then either shows an error or dismisses the
 * dialog.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.torleren.bookwriter.paid.R;

public final class RateStoryFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener
{
    String storyId;
    int version;
    Button submitButton;
    EditText reviewText;
    RatingBar ratingBar;
    Handler handler = new RateStoryHandler( this );

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // STORY_ID and VERSION are read straight from the arguments Bundle, and VERSION reads as 0
        // when its key is absent.
        storyId = getArguments().getString( "STORY_ID" );
        version = getArguments().getInt( "VERSION" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState)
    {
        View view = inflater.inflate( R.layout.fragment_rate_story, container, false );

        getDialog().setTitle( getString( R.string.title_rate_story ) );

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        reviewText = ( EditText ) view.findViewById( R.id.txtReview );
        submitButton = ( Button ) view.findViewById( R.id.btnReview );
        ratingBar = ( RatingBar ) view.findViewById( R.id.rating );

        submitButton.setOnClickListener( this );
    }

    @Override
    public void onClick( final View view )
    {
        if ( view.getId() == R.id.btnReview && isAdded() && !isDetached() && getActivity() != null )
        {
            // Disabling the button keeps a second submission thread from starting while one is
            // running; RateStoryHandler enables it again when any message arrives.
            submitButton.setEnabled( false );

            Thread thread = new Thread( new SubmitReviewTask( this ) );
            thread.setName( "Submit Review" );
            thread.start();
        }
    }
}
