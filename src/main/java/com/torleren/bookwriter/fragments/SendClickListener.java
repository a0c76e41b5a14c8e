/*
 * Forwards a send-button click to ConversationFragment.sendMessage, which makes every check and
 * starts the send.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
    private ConversationFragment owner;

    SendClickListener(ConversationFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View paramView) {
        owner.sendMessage();
    }
}
