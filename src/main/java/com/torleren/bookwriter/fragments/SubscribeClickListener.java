/*
 * On a click, starts a thread named SubscribeThread that runs SubscriptionToggler, but only while
 * the author stories fragment's userDetails is non-null; otherwise the click does nothing.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class SubscribeClickListener implements View.OnClickListener {
    FragmentAuthorStories owner;

    SubscribeClickListener(FragmentAuthorStories owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        if (owner.userDetails != null) {
            Thread localThread = new Thread(new SubscriptionToggler(this));
            localThread.setName("SubscribeThread");
            localThread.start();
        }
    }
}
