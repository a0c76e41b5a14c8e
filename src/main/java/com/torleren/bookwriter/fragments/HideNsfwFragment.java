package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.torleren.bookwriter.paid.R;

public final class HideNsfwFragment extends Fragment {

    private CheckBox hideNsfwCheckBox;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hide_nsfw, container, false);

        hideNsfwCheckBox = (CheckBox) rootView.findViewById(R.id.sw_hide_nsfw);

        return rootView;
    }

    /**
     * False until onCreateView has run, because the checkbox is only looked up there;
     * after that it follows the checked state.
     */
    public final boolean isHideNsfw() {
        return hideNsfwCheckBox != null && hideNsfwCheckBox.isChecked();
    }
}
