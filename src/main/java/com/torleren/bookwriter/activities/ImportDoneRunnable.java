/*
 * Shows the book-imported toast and finishes the import activity, which it reaches through the
 * listener's package-visible field.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class ImportDoneRunnable implements Runnable {
    private ImportBookListener listener;
    
    ImportDoneRunnable(ImportBookListener listener){
        this.listener = listener;
    }
    
    public void run() {
        String message = listener.activity.getString(R.string.book_imported);
        Toast.makeText(listener.activity, message, Toast.LENGTH_SHORT).show();
        listener.activity.finish();
    }
}
