/*
 * Applies the type picked in the choice box to one paragraph, then redraws the import list through
 * its adapter.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;

import com.torleren.bookwriter.adapters.ImportChapterAdapter;

final class ParagraphTypeSelectedListener implements DialogInterface.OnClickListener {
    private ParagraphTypeListener owner;
    private final int position;

    ParagraphTypeSelectedListener(ParagraphTypeListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public final void onClick(DialogInterface dialogInterface, int item) {
        ImportLineType selectedType = ImportLineType.values()[item];
        owner.owner.paragraphTypes.set(position, selectedType);

        // Marking a paragraph as a chapter name also makes the next one start a new chapter. For
        // example, ChapterName at position 3 of 10 sets position 4 to NewChapter; at position 9 of
        // 10 nothing further changes.
        if (selectedType == ImportLineType.ChapterName) {
            if (position + 1 < owner.owner.paragraphTypes.size())
                owner.owner.paragraphTypes.set(position + 1, ImportLineType.NewChapter);
        }

        ((ImportChapterAdapter) owner.owner.listView.getAdapter()).notifyDataSetChanged();
    }
}
