/*
 * Dialog for editing a synopsis. The starting text arrives in the SYNOPSIS argument and is shown
 * in an edit box with a live character count. The count is refreshed once during view setup, then
 * after each edit through SynopsisTextWatcher. Save calls the target fragment's onActivityResult
 * directly, with the target request code, result code 1 and an Intent whose SYNOPSIS extra holds
 * the edited text, then dismisses; Cancel only dismisses. A target fragment must be set before
 * Save is used, since Save calls it without a check.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torleren.bookwriter.paid.R;

public final class SynopsisFragment extends DialogFragment implements View.OnClickListener {
    private Button saveButton;
    private Button cancelButton;
    private EditText synopsisInput;
    private String synopsis;
    private TextView letterCount;

    public final void onCreate(Bundle localBundle) {
        super.onCreate(localBundle);
        // The fragment must be created with arguments; a missing SYNOPSIS key yields null text.
        synopsis = getArguments().getString("SYNOPSIS");
    }

    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup localView, Bundle savedInstanceState) {
        View view = paramLayoutInflater.inflate(R.layout.fragment_synopsis, localView, false);
        getDialog().setTitle(getString(R.string.title_edit_synopsis));
        return view;
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        synopsisInput = ((EditText)view.findViewById(R.id.txtSynopsis));
        letterCount = ((TextView)view.findViewById(R.id.txtLetterCount));
        saveButton = ((Button)view.findViewById(R.id.btnSave));
        cancelButton = ((Button)view.findViewById(R.id.btnCancel));
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The text is filled in before the watcher is attached, so this first fill is counted by
        // the explicit updateLetterCount call instead.
        synopsisInput.setText(synopsis);
        updateLetterCount();
        synopsisInput.addTextChangedListener(new SynopsisTextWatcher(this));
    }

    public final void onClick(View paramView) {
        int i = paramView.getId();
        if (i == R.id.btnSave) {
            if ((isAdded()) && (!(isDetached())) && (getActivity() != null)) {
                Intent localIntent = new Intent();
                localIntent.putExtra("SYNOPSIS", synopsisInput.getText().toString());
                // Calling onActivityResult directly delivers the result at once, before dismiss
                // runs.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, localIntent);
                dismiss();
            }
        } else if (i == R.id.btnCancel) {
            dismiss();
        }
    }

    final void updateLetterCount() {
        // Updates only while the fragment is added and not detached, and only after both views
        // exist, because the watcher can fire at any time after setup.
        if ((((isAdded()) && (isDetached() ? false : true) & (letterCount == null ? false : true))) && (synopsisInput != null)) {
            Activity paramView = getActivity();
            // Shows the current length over the resource limit; for example, 120 characters with a
            // limit of 500 gives "120 / 500". This line only displays the count and does not trim
            // the text.
            letterCount.setText(String.valueOf(synopsisInput.getText().length()) + " / " + paramView.getResources().getInteger(R.integer.synopsis_length));
        }
    }
}
