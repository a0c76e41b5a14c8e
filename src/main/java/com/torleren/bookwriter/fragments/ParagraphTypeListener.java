/*
 * Handles a tap on a paragraph's type control in the import list. It reads the row position from
 * the view's tag, which must be an Integer. It lists the label of every ImportLineType and opens a
 * choice box that passes the selection, with that position, to ParagraphTypeSelectedListener.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.view.View;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class ParagraphTypeListener implements View.OnClickListener {
    /**
     * Package-visible so ParagraphTypeSelectedListener can reach the fragment's lists and adapter.
     */
    ImportBookFragment owner;

    ParagraphTypeListener(ImportBookFragment owner) {
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    public final void onClick(View view) {
        Activity activity = null;
        try {
            if (owner.isAdded() && !owner.isDetached()) {
                //noinspection ConstantConditions
                activity = owner.getActivity();

                int position = (Integer) view.getTag();

                ArrayList list = new ArrayList();
                // Labels are added in values() order, so the chosen item index maps straight back
                // to ImportLineType.values() in ParagraphTypeSelectedListener.
                for (ImportLineType chapterType : ImportLineType.values()) {
                    list.add(activity.getString(chapterType.labelRes));
                }

                BookWriterTools.showMessageBoxWithList(activity, activity.getString(R.string.choose_text_type), BookWriterTools.toStringArray(list.toArray()), new ParagraphTypeSelectedListener(this, position));
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentImportBook.mParagraphTypeListener", e);
        }
    }
}
