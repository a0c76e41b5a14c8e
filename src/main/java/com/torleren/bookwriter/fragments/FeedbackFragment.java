/*
 * Inflates the feedback form and lets the host read the entered feedback text and email on demand.
 * Both getters read the live EditText contents and return null while the fragment has no view.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torleren.bookwriter.paid.R;

public final class FeedbackFragment extends Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    /**
     * Returns null when getView() gives no view; otherwise the current txtFeedback text, which may
     * be empty.
     */
    public final String getFeedbackText() {
        View view = getView();
        if (view != null)
            //noinspection ConstantConditions
            return ((EditText) view.findViewById(R.id.txtFeedback)).getText().toString();
        //noinspection ConstantConditions
        return null;
    }

    /**
     * Same pattern as getFeedbackText: null without a view, otherwise the txtEmail text, which may
     * be empty.
     */
    public final String getEmail() {
        View view = getView();
        if (view != null)
            //noinspection ConstantConditions
            return ((EditText) view.findViewById(R.id.txtEmail)).getText().toString();
        //noinspection ConstantConditions
        return null;
    }
}
