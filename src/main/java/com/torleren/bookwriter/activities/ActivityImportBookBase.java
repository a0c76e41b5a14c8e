/*
 * Lets the user import a book from content parsed by an ImportBookFragment in the container.
 * Pressing the import item copies the fragment's paragraphs and paragraph types into this
 * activity, then asks for a book name in a text dialog limited to 50 characters.
 * ImportBookListener, which is given the activity and the input field, acts on the entered name.
 * Subclasses supply the layout and place the fragment.
 */
package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torleren.bookwriter.fragments.ImportBookFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

/**
 * An activity representing a single import book screen.
 */
public abstract class ActivityImportBookBase extends AppCompatActivity {

    /**
     * Filled when the import item is pressed and kept in package-visible fields, where the
     * listener given this activity can reach them.
     */
    ArrayList<String> importedChapters; ArrayList importedNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views built afterwards use it.
        setTheme(MyApplication.getThemeRes(this));
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            getMenuInflater().inflate(R.menu.main_import_book, menu);
        } catch (Exception e) {
            BookWriterTools.logException(ActivityImportBookBase.this, "BW.ActivityImportBookBase.onCreateOptionsMenu", e);
        }
        // Returns true even if inflating the menu failed, so the menu is still shown, perhaps
        // empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            // Handle action bar item clicks here.
            final int id = item.getItemId();

            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                finish();
                return true;
            } else if (id == R.id.action_import) {
                try {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (fragment != null) {
                        // The container is assumed to hold an ImportBookFragment; any other
                        // fragment type throws ClassCastException, which is logged by the catch
                        // below.
                        importedChapters = ((ImportBookFragment) fragment).getParagraphs();
                        importedNames = ((ImportBookFragment) fragment).getParagraphTypes();

                        try {
                            LayoutInflater inflater = LayoutInflater.from(this);
                            final EditText input = (EditText) inflater.inflate(R.layout.edittext, null, false);
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            // Book names typed in the dialog are cut off at 50 characters.
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

                            BookWriterTools.showMessageBoxForText(this, getString(R.string.new_book), getString(R.string.new_book_name), input, new ImportBookListener(this, input));

                        } catch (Exception e) {
                            BookWriterTools.logException(ActivityImportBookBase.this, "BW.ActivityImportBookBase.createNewBook", e);
                        }
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(ActivityImportBookBase.this, "BW.ActivityImportBookBase.importBook", e);
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityImportBookBase.this, "BW.ActivityImportBookBase.onOptionsItemSelected", e);
        }
        // The import branch does not return true, so after showing the dialog it also reaches the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

}
