/*
 * ActionListener whose three methods do nothing, used as ChapterDetailFragment's callbacks while
 * no activity is attached.
 */
package com.torleren.bookwriter.fragments;

final class NoOpCallbacks implements ActionListener {
    @Override
    public final void onCancel() {
    }

    @Override
    public final void onItemSelected(int id) {
    }

    @Override
    public final void onItemRemoved(int id) {
    }
}
