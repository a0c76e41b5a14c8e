/*
 * Dialog fragment that shows the help page in a WebView and titles the dialog. The page address
 * comes from the bookwriter.helpUrl system property, falling back to a built-in default.
 */
package com.torleren.bookwriter.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torleren.bookwriter.paid.R;

public final class HelpFragment extends DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() returns null when the fragment is not shown as a dialog, so the title call
        // then throws a NullPointerException.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        //noinspection ConstantConditions
        getDialog().setTitle(getString(R.string.title_help));
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With saved state nothing is loaded here; only a fresh start calls loadUrl.
        if (savedInstanceState == null) {
            WebView webView = (WebView) view.findViewById(R.id.webView);
            webView.loadUrl(System.getProperty("bookwriter.helpUrl", "http://www.docs.example/bookwriter/help/help.htm"));
        }
    }
}
