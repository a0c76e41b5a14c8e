/*
 * List adapter for import. Each row shows one text from objects and a button labelled with the
 * ImportLineType at the same index of chapters. All buttons share one click listener, which can
 * read the row index from the button's tag.
 */
package com.torleren.bookwriter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.torleren.bookwriter.fragments.ImportLineType;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * Rows are the chapter texts in objects. The chapters list is parallel: its entry at the same
 * position names the row's button.
 */
public final class ImportChapterAdapter extends ArrayAdapter {
	/**
	 * Fixed row layout; it must contain a TextView with id text and a Button with id type.
	 */
	private int				layoutId = R.layout.lv_paragraph;

	private ArrayList		chapters = null;
	private View.OnClickListener	chapterClickListener = null;

	public ImportChapterAdapter (Context context, ArrayList objects, ArrayList chapters, View.OnClickListener chapterClickListener) {
		// The base adapter holds objects as the row data, while chapters is kept separately.
		super (context, R.layout.lv_paragraph, objects);
		this.chapters = chapters;
		this.chapterClickListener = chapterClickListener;
	}
	
	@Override
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    // Null observers are skipped because the underlying observable rejects null with
	    // IllegalArgumentException.
	    if (observer != null) {
	        super.unregisterDataSetObserver (observer);
	    }
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View	view = null;

		try {
			// Only new rows are inflated, with no parent; recycled rows reuse their existing
			// views.
			if (convertView == null)
				convertView = LayoutInflater.from (getContext ()).inflate (layoutId, null, false);

			view = convertView;

			TextView txtChapter = (TextView) view.findViewById (R.id.text);
			Button btnType = (Button) view.findViewById (R.id.type);
			
			// Every item must be a String; any other type fails the cast, which is logged, and the
			// row is returned without further changes.
			txtChapter.setText((String) getItem (position));
			
			// Tag and listener are reset on every bind, so a recycled button reports its current
			// position.
			btnType.setTag (Integer.valueOf (position));
			btnType.setOnClickListener (chapterClickListener);
			// Where chapters is shorter than the rows, the button text is left blank instead of
			// throwing.
			btnType.setText (position < this.chapters.size () ? getContext ().getString (((ImportLineType) chapters.get (position)).labelRes) : "");
		} catch (Exception ex) {
			BookWriterTools.logException (getContext (), "BW.AdapterChapter.getView", ex);
		}

		return view;
	}
}
