/*
 * Handles a tap on a name in the chapter screen's drawer list and inserts that name into the
 * chapter detail fragment. A name with several variants opens a list dialog, and
 * NameChoiceDialogListener handles the choice. A single variant is inserted directly. A name with
 * no variants inserts a placeholder string with match type "FULL". Any exception is logged rather
 * than thrown.
 */
package com.torleren.bookwriter.activities;

import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class ChapterNameItemClickListener implements AdapterView.OnItemClickListener {

    ActivityChapterDetailBase activity;

    ChapterNameItemClickListener(ActivityChapterDetailBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            // The tap position includes the list's header views, so subtracting
            // getHeaderViewsCount() gives the index into names: with one header, position 3 reads
            // names.get(2).
            final Name name = (Name)((ActivityChapterDetailBase) activity).names.get(position - activity.drawerList.getHeaderViewsCount());
            ArrayList<String> nameVariants = name.getNameVariants();
            // The fragment is looked up once and handed to the dialog listener, so a later choice
            // is inserted into this same fragment.
            ChapterDetailFragment cdf = (ChapterDetailFragment)activity.getSupportFragmentManager().findFragmentById(R.id.chapter_detail_container);
            if (nameVariants.size() > 1) {
                String[] options = BookWriterTools.toStringArray(nameVariants.toArray());
                ActivityChapterDetailBase mainActivity = activity;
                String message = activity.getString(R.string.choose_name_title);
                String title = activity.getString(R.string.choose_name_part);
                // The drawer stays open while the dialog shows; NameChoiceDialogListener closes it
                // after a variant is picked.
                BookWriterTools.showMessageBoxWithList(
                        mainActivity,
                        message,
                        options,
                        new NameChoiceDialogListener(this, name, options, cdf));
            } else if (nameVariants.size() == 1) {
                // no options to choose from available
                cdf.insertName(name.nameId, String.valueOf(name.nameId), name.getMatchType(nameVariants.get(0)), nameVariants.get(0));
                // The match type comes from the variant, as for a choice: "FULL" reads back as
                // part1 + " " + part2, which is not the variant when either part is empty.
                activity.drawerLayout.closeDrawers();
            } else if (nameVariants.size() == 0) {
                // With no variants, the inserted text is the no_name_set string resource rather
                // than any part of the name, and the match type is fixed to "FULL".
                cdf.insertName(name.nameId, String.valueOf(name.nameId), "FULL", activity.getString(R.string.no_name_set));
                activity.drawerLayout.closeDrawers();
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.ActivityChapterDetailBase.refreshNames.mDrawerList.onItemClick", e);
        }
    }

}
