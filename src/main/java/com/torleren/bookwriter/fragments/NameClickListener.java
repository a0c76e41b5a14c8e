/*
 * Click handler shared by every name button. It stores the editor's selection, rebuilds the name
 * tag from the button's tag string, and inserts the button's label there through insertNameString.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.torleren.bookwriter.tools.BookWriterTools;

final class NameClickListener implements View.OnClickListener {
    private ChapterDetailFragment owner;

    NameClickListener(ChapterDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        FragmentActivity activity = null;
        try {
            if ((this.owner.isAdded()) && (!this.owner.isDetached())) {
                activity = this.owner.getActivity();
                // Stores the selection before anything changes the editor, since insertNameString
                // reads only the stored values.
                this.owner.rememberSelection();
                String tag = (String) view.getTag();
                // A tag "7|X" gives nameId 7 and the tag "[@7|X]". A first part that is not a
                // number throws NumberFormatException, which is logged, and nothing is inserted.
                int nameId = Integer.parseInt(tag.split("\\|")[0]);
                String nameTag = "[@" + tag + "]";
                String label = ((Button) view).getText().toString();
                this.owner.insertNameString(nameId, nameTag, label);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.mOnNameClickListener", ex);
        }
    }
}
