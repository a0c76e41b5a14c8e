/*
 * Refreshes the synopsis dialog's character count after each edit. The other two callbacks are
 * empty, so the count always comes from the text after the change.
 */
package com.torleren.bookwriter.fragments;

import android.text.Editable;
import android.text.TextWatcher;

final class SynopsisTextWatcher implements TextWatcher {
    private SynopsisFragment owner;

    SynopsisTextWatcher(SynopsisFragment owner) {
        this.owner = owner;
    }

    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public final void afterTextChanged(Editable editable) {
        owner.updateLetterCount();
    }
}
