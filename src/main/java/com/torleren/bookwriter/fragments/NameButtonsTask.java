/*
 * Runnable posted by buildNameButtons that rebuilds the row of quick-insert name buttons. It syncs
 * the chapter from the editor and asks the book for the chapter's most common names, which it
 * sorts in descending order. It then adds as many buttons as the row's size allows, each tagged
 * with its name string and wired to the fragment's shared nameClickListener. It reads and changes
 * the fragment's package-level chapter, editor and nameButtonsLayout fields directly.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.view.View;
import android.view.Gravity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.NameCount;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;

final class NameButtonsTask implements Runnable {
    /**
     * Size of the name row in pixels, passed in through buildNameButtons.
     */
    private final int width;
    private final int height;
    private ChapterDetailFragment owner;

    NameButtonsTask(ChapterDetailFragment owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // Checked again at run time because the fragment may have been detached during the 50 ms
        // delay.
        if ((this.owner.isAdded()) && (!this.owner.isDetached())) {
            Activity activity = this.owner.getActivity();
            BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
            if (this.owner.chapter != null) {
                Book book = db.getBook(this.owner.chapter.bookId);
                // Syncs the chapter from the editor first, so the count reflects unsaved text.
                this.owner.chapter.setScriptFromEditor(activity, this.owner.editor);
                ArrayList names = book.getMostCommonNames(activity, this.owner.chapter);
                // Sorting by NameCount's natural order and then reversing puts the entries that
                // order ranks highest first.
                Collections.sort(names);
                Collections.reverse(names);
                // With no names the row takes no space.
                if (names.size() == 0) {
                    this.owner.nameButtonsLayout.setVisibility(View.GONE);
                } else {
                    this.owner.nameButtonsLayout.setVisibility(View.VISIBLE);
                    // one button per 120 px of height in landscape, per 200 px of width otherwise
                    int i = Math.min((int) Math.floor(owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? this.height / 120.0F : this.width / 200.0F),
                            names.size());
                    // In landscape, a 500 px high row gives floor(4.17) = 4 buttons,
                    // never more than there are names. Old buttons are cleared first so repeated
                    // runs don't stack.
                    this.owner.nameButtonsLayout.removeAllViews();
                    // In portrait, a width under 200 px gives floor below 1, so i is 0 and the row
                    // is visible but empty; 350 px gives one button.
                    int j = 0;
                    while (j < i) {
                        NameCount nameCount = (NameCount) names.get(j);
                        // Inflated without attaching, so addView below can give each button its
                        // own layout params.
                        Button button = (Button) activity.getLayoutInflater()
                                .inflate(R.layout.common_name, this.owner.nameButtonsLayout, false);
                        button.setText(nameCount.label);
                        // NameClickListener splits this string on '|' to get the id and wraps it
                        // in "[@...]" to make the tag.
                        button.setTag(nameCount.name);
                        button.setOnClickListener(this.owner.nameClickListener);
                        button.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params;
                        // In landscape, MATCH_PARENT with weight 1 shares the space evenly.
                        // Otherwise width 0 with weight 1 gives equal widths.
                        if (this.owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
                            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        } else {
                            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                        }
                        this.owner.nameButtonsLayout.addView(button, params);
                        j++;
                    }
                }
            }
        }
    }
}
