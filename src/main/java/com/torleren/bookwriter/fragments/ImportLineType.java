/*
 * Each import choice stores the string resource id of its label in labelRes.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.paid.R;

/**
 * What an imported paragraph is: a chapter's name, the start of a new chapter, or more text of
 * the current one. The order is the order of the choices offered to the user.
 */
public enum ImportLineType {
    ChapterName(R.string.import_chapter_name),
    NewChapter(R.string.import_new_chapter),
    ContinueChapter(R.string.import_continue_chapter);

    /**
     * This is a resource id, not text; resolve it through a Context to get the label.
     */
    public final int labelRes;

    ImportLineType(int labelRes) {
        this.labelRes = labelRes;
    }
}
