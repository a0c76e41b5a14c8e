/*
 * Dialog button handler that renames the chapter shown in a ChapterDetailFragment. It uses the
 * trimmed text of the dialog's EditText and then mirrors the name in the action bar subtitle. With
 * no fragment, the click does nothing.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ChapterNameDialogListener implements DialogInterface.OnClickListener {
    private ActivityChapterListBase activity;
    private final EditText nameEditText;
    private final ChapterDetailFragment fragment;

    ChapterNameDialogListener(ActivityChapterListBase activity, EditText nameEditText, ChapterDetailFragment fragment){
        this.activity = activity;
        this.nameEditText = nameEditText;
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, int which) {
        try{
            String chapterName = nameEditText.getText().toString().trim();
            if(fragment != null){
                fragment.setChapterName(chapterName);
                if(activity.getSupportActionBar() != null){
                    // The subtitle is read back from the fragment rather than taken from the raw
                    // input, so it shows whatever name the fragment actually kept.
                    activity.getSupportActionBar().setSubtitle(fragment.getChapterName());
                }
            }
        }
        catch(Exception e){
            BookWriterTools.logException(activity, "BW.ActivityChapterListBase.onClick", e);
        }
    }

}
