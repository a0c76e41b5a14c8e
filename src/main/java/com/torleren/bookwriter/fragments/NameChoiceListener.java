/*
 * Handles the pick made in the dialog that showNameChoices opens. It replaces the text under the
 * tapped name span with the chosen variant and puts a new TextSpan over it. The new span carries a
 * tag built from the name's id and the match type of that variant.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;

import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.TextSpan;

final class NameChoiceListener implements DialogInterface.OnClickListener {
    private final Name nameGroup;
    private final String[] names;
    private final TextSpan nameSpan;
    private ChapterDetailFragment owner;

    NameChoiceListener(ChapterDetailFragment owner,
                       Name nameGroup, String[] names, TextSpan nameSpan) {
        this.owner = owner;
        this.nameGroup = nameGroup;
        this.names = names;
        this.nameSpan = nameSpan;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = null;
        try {
            if ((this.owner.isAdded()) && (!this.owner.isDetached())) {
                activity = this.owner.getActivity();
                // which is an index into names, the same array the dialog showed, so it picks the
                // variant the user tapped.
                String matchType = this.nameGroup.getMatchType(this.names[which]);
                // With nameId 7 and match type X, the tag becomes "[@7|X]".
                String tag = "[@" + String.valueOf(this.nameGroup.nameId) + "|" + matchType + "]";
                // getSpanStart and getSpanEnd return -1 when the span is no longer in the text;
                // both are clamped to 0.
                int start = Math.max(this.owner.editor.getText().getSpanStart(this.nameSpan), 0);
                int end = Math.max(this.owner.editor.getText().getSpanEnd(this.nameSpan), 0);
                // The old span is removed before the replace, so only the new span remains on the
                // swapped text.
                this.owner.editor.getText().removeSpan(this.nameSpan);
                String name = this.names[which];
                // Replacing "Anna" at 10 to 14 with "Ann" leaves the new span at 10 to 13, because
                // its end is start plus the new length.
                Editable editable = this.owner.editor.getText()
                        .replace(Math.min(start, end),
                                Math.max(start, end),
                                name, 0, name.length());
                this.owner.editor.setText(editable);
                this.owner.editor.getText()
                        .setSpan(new TextSpan(this.owner.getActivity(), this.nameSpan.index, name, tag), start, start + name.length(),
                                33);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onClick", ex);
        }
    }
}
