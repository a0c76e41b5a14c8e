/*
 * Selects the last row of the conversation list, index messages.size() - 1; with ten messages, row
 * 9 is selected.
 */
package com.torleren.bookwriter.fragments;

final class ScrollToBottomRunnable implements Runnable {
    private ConversationFragment owner;

    ScrollToBottomRunnable(ConversationFragment owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.messageList.setSelection(owner.messages.size() - 1);
    }
}
