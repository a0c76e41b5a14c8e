/*
 * Finishes loading a story on the thread that created the handler. For code 1 it runs a fixed
 * sequence. It loads the chapters, restores the saved read position, applies the story's font and
 * builds the current chapter. Then it sets the title and author subtitle, shows the author's name
 * and picture and hands the chapters to the activity's drawer list. The title and profile stages
 * each have their own try, so a failure in one is logged without stopping the later ones.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.torleren.bookwriter.activities.ActivityStoryBase;
import com.torleren.bookwriter.paid.R;

/**
 * Displays the story on the handler's thread. When arg1 is 0, obj carries an error as { ErrorCode,
 * String }. When arg1 is 1, fragment.story is ready. Other values are ignored.
 */
final class StoryHandler extends Handler {
    /**
     * The fragment whose story, chapters, position and views this handler reads and writes.
     */
    private StoryFragment fragment;

    StoryHandler(StoryFragment fragment) {
        // The no-argument Handler constructor binds to the creating thread's looper, so the
        // handler must be created on the main thread for the view updates below to be allowed.
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message message) {
        // Messages that arrive while isAdded() is false or isDetached() is true are dropped.
        if (!fragment.isAdded()) return;
        if (fragment.isDetached()) return;
        Activity activity = null;
        try {
            activity = fragment.getActivity();

            switch (message.arg1) {
                case 0: // 0 is error
                    Object[] errorDetails = (Object[]) message.obj;
                    // The array is read as {code, text}, but showErrorToast takes the text before
                    // the code.
                    com.torleren.bookwriter.tools.BookWriterTools.showErrorToast(activity, (String) errorDetails[1], (com.torleren.bookwriter.model2.ErrorCode) errorDetails[0]);
                    break;

                case 1:
                    try {
                        if (fragment.story != null) {
                            // Chapters and the saved position must be set before buildChapter, so
                            // that the saved chapter and page are the ones built and shown.
                            fragment.chapters = fragment.story.getChapters(activity);

                            // A null or empty readPosition keeps whatever chapter and page the
                            // fragment already has.
                            if (fragment.story.readPosition != null && !fragment.story.readPosition.equals("")) {
                                String readPosition = fragment.story.readPosition;
                                // The pipe is escaped because split takes a regex, where a bare
                                // "|" would split between every character. Numbers that don't
                                // parse are logged.
                                try {
                                    // Stored as "chapter|page"
                                    String[] parts = readPosition.split("\\|");
                                    // A value in any other form leaves the position unchanged.
                                    if (parts.length == 2) {
                                        // Example: "4|12" sets chapter 4 and page 12. "4" gives
                                        // one part and changes nothing. "4|x" fails at the page
                                        // parse, so neither field changes, because both
                                        // assignments come after both parses.
                                        int chapter = Integer.parseInt(parts[0]);
                                        int page = Integer.parseInt(parts[1]);
                                        fragment.currentChapter = chapter;
                                        fragment.currentPage = page;
                                    }
                                } catch (Exception ex2) {
                                    com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "BW.FragmentStory.getReadPosition", ex2);
                                }
                            }

                            Typeface requiredType;
                            // The typeface is set before buildChapter because line wrapping and
                            // text height, and so the page breaks, depend on it.
                            if (fragment.story.font != null && com.torleren.bookwriter.tools.BookWriterTools.isTypefaceAvailable(activity, fragment.story.font)) {
                                // The typeface is applied only when isTypefaceAvailable passes and
                                // getTypeface returns a value; otherwise the current one stays.
                                requiredType = com.torleren.bookwriter.tools.BookWriterTools.getTypeface(fragment.getActivity(), fragment.story.font);
                                if (requiredType != null)
                                    fragment.mTextView.setTypeface(requiredType);
                            }

                            fragment.buildChapter();

                            Activity whatever = null;

                            try {
                                // Checked again because the work above ran in between. The title
                                // falls back to "Story Not available" when there is no story
                                // title.
                                if (fragment.isAdded() && !fragment.isDetached()) {
                                    whatever = fragment.getActivity();
                                    if (whatever != null) {
                                        if (fragment.story == null || fragment.story.title == null)
                                            whatever.setTitle("Story Not available");
                                        else {
                                            whatever.setTitle(fragment.story.title);
                                            // The subtitle is set only when a title exists. A host
                                            // that is not an AppCompatActivity throws at the cast
                                            // after the title is already set, and that failure is
                                            // logged.
                                            String data = whatever.getString(R.string.by) + " " + fragment.story.userName;
                                            ((AppCompatActivity) whatever).getSupportActionBar().setSubtitle(data);
                                        }
                                    }
                                }
                            } catch (Exception ex2) {
                                com.torleren.bookwriter.tools.BookWriterTools.logException(whatever, "BW.FragmentStory.refreshName", ex2);
                            }
                            if (fragment.story != null) {
                                Activity a = null;
                                try {
                                    if (fragment.isAdded() && !fragment.isDetached()) {
                                        a = fragment.getActivity();

                                        fragment.userNameView.setText(fragment.story.userName);

                                        // This is a non-forced load: a cached image shows first,
                                        // then a network refresh runs.
                                        String userImageFileName = String.valueOf(fragment.story.userId) + ".jpg";
                                        StoryFragment.loadUserImage(fragment.story.userId, a, userImageFileName, fragment.userImageView, false);
                                    }

                                } catch (Exception ex2) {
                                    com.torleren.bookwriter.tools.BookWriterTools.logException(a, "FragmentStory.showProfile", ex2);
                                }
                            }

                            // The chapter list is passed on only to ActivityStoryBase activities.
                            if(activity instanceof ActivityStoryBase) {
                                ((ActivityStoryBase) activity).setDrawerList(fragment.chapters);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure before the title stage, such as in chapter building, skips all
                        // the remaining stages.
                        com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "BW.FragmentStory.displayStory", ex);
                    }

                    break;
            }
        } catch (Exception ex) {
            // Catches what the case 0 casts and toast throw, so a malformed error message is
            // logged instead of crashing.
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "FragmentStory.messageHandler.handleMessage", ex);
        }
    }
}
