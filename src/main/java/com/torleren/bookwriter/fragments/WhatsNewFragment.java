/*
 * Shows a help page bundled with the app. onCreateView inflates the layout, then onViewCreated
 * finds its WebView and loads the HTML asset into it.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torleren.bookwriter.paid.R;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public final class WhatsNewFragment extends Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_whats_new, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page is loaded only on a fresh creation; when saved state exists, nothing is loaded
        // here.
        if (savedInstanceState == null) {
            WebView web = view.findViewById(R.id.webView);
            web.loadUrl("file:///android_asset/whatsnew.htm");
        }
    }
}
