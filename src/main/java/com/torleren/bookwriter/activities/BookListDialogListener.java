package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

final class BookListDialogListener implements DialogInterface.OnClickListener {
	
	private ActivityBookListBase activity;
	
	BookListDialogListener(ActivityBookListBase activity) {
		this.activity = activity;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The indices follow the dialog's item order: 0 imports a text file and 1 an exported book. Any
        // other index is ignored.
        switch (which){
            case 0:
                ActivityBookListBase.chooseTextFileForImport(activity);
                break;

            case 1:
                ActivityBookListBase.importBook(activity);
                break;


        }
    }
	
}
