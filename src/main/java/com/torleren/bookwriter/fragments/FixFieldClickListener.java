package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityPublishBase;

/**
 * Shared by all five fix buttons, which all lead to the host's onPublishStarted(). The clicked view
 * is not used.
 */
final class FixFieldClickListener implements View.OnClickListener {
    private PublishFragment fragment;
    FixFieldClickListener(PublishFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final void onClick(View view) {
        if (fragment.isAdded() && !fragment.isDetached()) {
            FragmentActivity context = fragment.getActivity();
            if (context instanceof ActivityPublishBase)
                ((ActivityPublishBase) context).onPublishStarted();
        }
    }
}
