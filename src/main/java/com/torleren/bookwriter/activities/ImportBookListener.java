/*
 * Turns the imported lines into a new book when the dialog's button is pressed. The lines in
 * importedChapters are classified by the parallel importedNames list, which holds one type for
 * each line, in the same order. Each ChapterName or NewChapter line that starts a chapter first
 * inserts the pending one. Continuation lines append to the pending chapter, and the last pending
 * chapter is inserted after the loop. On success, a toast is shown and the import activity closes;
 * failures are logged.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.ImportLineType;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.GregorianCalendar;

final class ImportBookListener implements DialogInterface.OnClickListener {
    ActivityImportBookBase activity;
    private final EditText nameEditText;

    ImportBookListener(ActivityImportBookBase activity, EditText nameEditText){
        this.activity = activity;
        this.nameEditText = nameEditText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, final int which) {
        Chapter chapter = null;
        try{
            BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
            String name = nameEditText.getText().toString().trim();
            // A trimmed name of 4 characters or fewer is rejected with a toast, and nothing is
            // written.
            if(name.length() > 4){
                Book book = dbHelper.insertBook(name);
                // Chapter numbers count up from 0 in the order chapters are started.
                int chapterNum = 0;
                for(int i=0; i < activity.importedChapters.size(); i++){
                    if(activity.importedNames.get(i) == ImportLineType.ChapterName){
                        if(chapter != null){
                            dbHelper.insertChapter(book.bookId, chapter);
                        }
                        chapter = new Chapter(-1, book.bookId, activity.importedChapters.get(i), chapterNum, 1, new GregorianCalendar(), "");
                        chapterNum++;
                    }
                    else if(activity.importedNames.get(i) == ImportLineType.NewChapter){
                        // A NewChapter line right after a ChapterName line becomes that chapter's
                        // first text instead of a new chapter. For example, ChapterName "One",
                        // NewChapter "A", ContinueChapter "B" and NewChapter "C" give chapter 0
                        // "One" with A and B appended, and chapter 1 starting with C.
                        if(i != 0 && activity.importedNames.get(i-1) == ImportLineType.ChapterName){
                            chapter.appendScript(activity.importedChapters.get(i));
                        }
                        else{
                            if(chapter != null){
                                dbHelper.insertChapter(book.bookId, chapter);
                            }
                            chapter = new Chapter(-1, book.bookId, null, chapterNum, 1, new GregorianCalendar(), activity.importedChapters.get(i));
                            chapterNum++;
                        }
                    }
                    else if(activity.importedNames.get(i) == ImportLineType.ContinueChapter){
                        chapter.appendScript(activity.importedChapters.get(i));
                    }

                }
                // Without this, the last chapter built in the loop would never be saved.
                if(chapter != null){
                    dbHelper.insertChapter(book.bookId, chapter);
                }
                activity.runOnUiThread(new ImportDoneRunnable(this));
            }
            else{
                Toast.makeText(activity, activity.getString(R.string.name_too_short), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e){
            BookWriterTools.logException(activity, "BW.ActivityImportBookBase.onClick", e);
        }
    }
}
