/*
 * Toggles a story's subscription from its subscribe button. The Story in the button's tag is read
 * and passed to the owning fragment's static unsubscribe or subscribe helper, chosen by the
 * story's isPrivate flag.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Click handler for a story's subscribe button; the button's tag must hold a Story, and any other
 * tag throws and is logged.
 */
final class AuthorStoriesSubscribeClickListener implements View.OnClickListener {
    private FragmentAuthorStories fragment;

    AuthorStoriesSubscribeClickListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    public final void onClick(View subButton) {
        FragmentActivity activity = null;
        try {

            // Clicks arriving while the fragment is detached are ignored.
            if (this.fragment.isAdded() && !this.fragment.isDetached()) {
                activity = this.fragment.getActivity();
                Story subscribe = (Story) subButton.getTag();
                // When isPrivate is true the story goes to unsubscribeStory, and when it is false
                // it goes to subscribeStory. The flag is read from the tagged object as it stands
                // at click time.
                if (subscribe.isPrivate) {
                    FragmentAuthorStories.unsubscribeStory(fragment, subscribe);
                } else {
                    FragmentAuthorStories.subscribeStory(fragment, subscribe);
                }
            }

        } catch (Exception e) {
            // activity is still null when the failure came before getActivity returned, and it is
            // passed to the logger as it is.
            BookWriterTools.logException(activity, "BW.FragmentAuthorStories.mOnSubscribeClickListener.onClick", e);
        }
    }
}
