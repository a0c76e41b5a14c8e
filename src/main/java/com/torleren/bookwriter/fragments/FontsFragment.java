/*
 * Inflates the fonts screen and wires its download button to a FontsDownloadListener. The listener
 * holds this fragment so it can check it is still attached before showing a toast and starting the
 * font download.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torleren.bookwriter.paid.R;

public final class FontsFragment extends Fragment {

    /**
     * Assigned in onCreateView; used only to attach the click listener.
     */
    private Button fontsButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fonts, container, false);

        fontsButton = (Button) rootView.findViewById(R.id.btn_download_fonts);
        fontsButton.setOnClickListener(new FontsDownloadListener(this));

        return rootView;
    }
}
