/*
 * Displays one stored version of a chapter in an EditText, with its text spans, and puts the book
 * name and chapter title in the action bar. onCreate loads the version from the database using the
 * chapter_id and version_id arguments. onViewCreated then uses a chapter restored from saved state
 * in its place, if there is one, and fills the view. onSaveInstanceState writes the chapter under
 * the same key that onViewCreated reads.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

public final class ChapterHistoryDetailFragment extends Fragment {

	private Chapter chapter;

	private EditText chapterView;

	/**
	 * The same key is used to save and to restore the chapter in the state bundle.
	 */
	private String chapterStateKey = "mChapter";
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the chapter specified by the fragment arguments.
		if (getArguments().containsKey("chapter_id")) {
			int chapterID = getArguments().getInt("chapter_id");
			// Bundle.getInt returns 0 when version_id is absent.
			int version = getArguments().getInt("version_id");
			BookDatabaseHelper dh = BookDatabaseHelper.getInstance(getActivity());
			chapter = dh.getChapterVersion(chapterID, version);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chapter_history_detail, container, false);
		// Show the chapter text in an EditText
		chapterView = (EditText) rootView.findViewById(R.id.chapter_detail);
		return rootView;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		if (savedInstanceState != null && savedInstanceState.containsKey(chapterStateKey)) {
			this.chapter = (Chapter) savedInstanceState.getSerializable(chapterStateKey);
		}
		
		if (this.chapter != null) {
			chapterView.setText(this.chapter.getText(getActivity()));
        	Editable editableText = this.chapterView.getText();
    		// The spans are applied to the Editable already in the view, after setText, so they
    		// attach to the text being shown.
    		BookWriterTools.applyTextSpans(this.getActivity(), this.chapter, editableText);
			
			//set the activity title
			BookDatabaseHelper dh = BookDatabaseHelper.getInstance(getActivity());
			Book book = dh.getBook(chapter.bookId);
			getActivity().setTitle(book.name);
            // If the action bar is absent, only the activity title is set. The cast requires the
            // host to be an AppCompatActivity.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            	((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(chapter.getTitle());
            }
		}
	}
	
	@Override
    public final void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // A null chapter is stored as null, and restoring it leaves whatever onCreate loaded.
         outState.putSerializable(chapterStateKey, chapter);
    }

}
