/*
 * Click handler for the nominate fragment's message popup: it animates the popup view away, then
 * has the application helper hide the nominate popup for the hosting activity.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.tools.NestedScrollHelper;

final class ActionClickListener implements View.OnClickListener {
    private NominateBOTWFragment fragment;

    ActionClickListener(NominateBOTWFragment nominateFragment) {
        this.fragment = nominateFragment;
    }

    @Override
    public final void onClick(View view) {
        // Hides the message popup with an animation, then calls hideNominatePopup with
        // getActivity().
        NestedScrollHelper.animateHide(fragment.messagePopup);
        MyApplication.hideNominatePopup(fragment.getActivity());
    }
}
