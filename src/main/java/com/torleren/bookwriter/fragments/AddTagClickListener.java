/*
 * Handles a click that asks the user for a new tag on the book shown by a BookDetailsFragment. It
 * reloads the book from the database and shows a toast instead of a dialog once the book already
 * holds ten tags. Otherwise it builds a one-line text field and shows it in a text dialog. The
 * dialog's confirm handling goes to AddTagDialogClickListener, which reaches the fragment through
 * this listener's field.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AddTagClickListener implements View.OnClickListener
{
    /**
     * Package-visible so that AddTagDialogClickListener can reach the fragment's book id and tag
     * list through this listener.
     */
    BookDetailsFragment fragment;

    AddTagClickListener(BookDetailsFragment refreshTagsFragment)
    {
        this.fragment = refreshTagsFragment;
    }

    @Override
    public final void onClick(View view)
    {
        Activity _a = null;
        try
        {
            // getActivity can only be used while the fragment is attached, so a click that arrives
            // after removal does nothing.
            if (fragment.isAdded() && !fragment.isDetached())
            {
                _a = fragment.getActivity();

                BookDatabaseHelper _bdh = BookDatabaseHelper.getInstance(_a);
                Book _b = _bdh.getBook(fragment.bookId);

                String[] _tags = _b.getTags();
                // The limit is checked against the stored book, so a book with exactly 10 tags
                // already gets the too_many_tags toast and no dialog.
                if (_tags.length >= 10)
                {
                    Toast.makeText(_a, _a.getString(R.string.too_many_tags), Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText _input = (EditText) LayoutInflater.from(_a).inflate(R.layout.edittext, null, false);
                _input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                // Typing is capped at 20 characters; the dialog listener later rejects anything
                // shorter than 4 characters once it is trimmed.
                _input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

                String _title = _a.getString(R.string.add_tag);
                String _message = _a.getString(R.string.add_tag_detail);
                BookWriterTools.showMessageBoxForText(_a, _title, _message, _input, new AddTagDialogClickListener(this, _input));
            }
        }
        catch (Exception _ex)
        {
            // _a is still null here if the failure came before getActivity ran.
            BookWriterTools.logException(_a, "BW.FragmentBookDetails.refreshTags.onClickListener2", _ex);
        }
    }
}
