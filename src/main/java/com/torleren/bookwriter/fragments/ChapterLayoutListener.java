package com.torleren.bookwriter.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Builds the first chapter once the view has a size. The listener is removed before building so
 * layout passes caused by buildChapter's setText don't run it again. If chapters aren't loaded
 * yet, the handler builds later.
 */
final class ChapterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private StoryFragment fragment;

    ChapterLayoutListener(StoryFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        // Remove our listener so the chapter is only built once
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Initial Height has been set Ready to load content
        fragment.buildChapter();
    }
}
