package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

final class BookListDialogListener implements DialogInterface.OnClickListener {
	
	private ActivityBookListBase activity;
	
	BookListDialogListener(ActivityBookListBase activity) {
		this.activity = activity;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The indices follow the dialog's item order: 0 adds a book and 1 unarchives one. Any
        // other index is ignored.
        switch (which){
            case 0:
                activity.addNewBook();
                break;

            case 1:
                activity.unarchiveBook();
                break;


        }
    }
	
}
