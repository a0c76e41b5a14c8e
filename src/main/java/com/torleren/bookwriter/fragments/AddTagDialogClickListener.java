/*
 * Confirms the add-tag dialog by reloading the book and turning the typed text into a normalised
 * tag. The tag is stored and the fragment's tag list refreshed, unless it is too short or already
 * present, which shows a toast instead. Nothing happens when the fragment is no longer attached.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import java.util.Locale;

final class AddTagDialogClickListener implements DialogInterface.OnClickListener
{
    private final EditText tagInput;
    private AddTagClickListener parent;

    AddTagDialogClickListener(AddTagClickListener addTagClickListener, EditText input)
    {
        this.parent = addTagClickListener;
        this.tagInput = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.parent.fragment.isAdded() && !this.parent.fragment.isDetached())
        {
            Activity _a = this.parent.fragment.getActivity();
            BookDatabaseHelper bdh = BookDatabaseHelper.getInstance(_a);
            Book book = bdh.getBook(this.parent.fragment.bookId);

            String[] tags = book.getTags();

            // The text is upper-cased with the default locale and then trimmed, so "  ab " becomes
            // "AB", whose length 2 fails the 4-character minimum below.
            String _tag = this.tagInput.getText().toString().toUpperCase(Locale.getDefault()).trim();
            if (_tag.length() >= 4)
            {
                boolean isTagDuplicate = false;
                for (String _tg : tags)
                {
                    // Existing tags are upper-cased too before comparing, so a stored "Fantasy"
                    // matches the typed "fantasy".
                    if (_tg.toUpperCase(Locale.getDefault()).equals(_tag))
                        isTagDuplicate = true;
                }
                if (isTagDuplicate)
                {
                    Toast.makeText(_a, _a.getString(R.string.duplicate_tag), Toast.LENGTH_SHORT).show();
                    return;
                }
                book.addTag(_tag);
                // The book is written back before the fragment is told to refresh its tags.
                bdh.updateBook(book, true);
                this.parent.fragment.refreshTags();
            }
            else
                Toast.makeText(_a, _a.getString(R.string.tag_too_short), Toast.LENGTH_SHORT).show();
        }
    }
}
