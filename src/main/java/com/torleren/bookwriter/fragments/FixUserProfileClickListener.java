package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityPublishBase;

/**
 * Forwards the tap to the host's onPublishFinished() only when the host is an ActivityPublishBase.
 * Otherwise the tap does nothing.
 */
final class FixUserProfileClickListener implements View.OnClickListener {
    private PublishFragment fragment;
    FixUserProfileClickListener(PublishFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final void onClick(View view) {
        if (fragment.isAdded() && !fragment.isDetached()) {
            FragmentActivity context = fragment.getActivity();
            if (context instanceof ActivityPublishBase)
                ((ActivityPublishBase) context).onPublishFinished();
        }
    }
}
