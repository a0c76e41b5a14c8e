/*
 * Undo and redo for a TextView: the constructor attaches an UndoTextWatcher given this helper and
 * an EditHistory, and undo and redo replay recorded edits against the view's Editable. Each replay
 * wraps its replace in the applying flag, then strips every UnderlineSpan from the text and places
 * the cursor after the restored text. Errors are logged, not thrown, and disconnect detaches the
 * watcher.
 */
package com.torleren.bookwriter.tools;

import android.text.Editable;
import android.text.Selection;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public final class UndoRedoHelper {

	private TextView textView;
	private UndoTextWatcher watcher;
	EditHistory history;
	// set while an undo/redo edit is applied so the watcher ignores it
	boolean applying=false;

	public UndoRedoHelper(TextView textView) {
		this.textView=textView;
		history=new EditHistory();
		watcher=new UndoTextWatcher(this);
		this.textView.addTextChangedListener(watcher);
	}

	public final void undo() {
		try {
			int start,len;
			Editable editable=textView.getEditableText();
			// getPrevious has already moved the history cursor back, so a following redo returns
			// this same record.
			EditRecord edit=history.getPrevious();
			if(edit!=null) {
				start=edit.start;
				// Undo replaces the inserted text with the old text; e.g. start 5, newText abc,
				// oldText empty removes characters 5 to 8 and leaves the cursor at 5.
				int newlen=edit.newText!=null?edit.newText.length():0;
				applying=true;
				editable.replace(start,start+newlen,edit.oldText);
				applying=false;
				// Every underline span in the whole text is removed, not only those in the changed
				// range.
				UnderlineSpan[] spans=editable.getSpans(0,editable.length(),UnderlineSpan.class);
				len=spans.length;
				for(int i=0;i<len;i++) {
					editable.removeSpan(spans[i]);
				}
				Selection.setSelection(editable,edit.oldText!=null?start+edit.oldText.length():start);
			}
		} catch(Exception e) {
			BookWriterTools.logException(textView.getContext(),"BW.UndoRedoHelper.undo",e);
		}
	}

	public final void redo() {
		try {
			int start,len;
			Editable editable=textView.getEditableText();
			EditRecord edit=history.getNext();
			if(edit!=null) {
				start=edit.start;
				// Redo mirrors undo; e.g. start 5, oldText ab, newText xyz replaces characters 5
				// to 7 with xyz and leaves the cursor at 8.
				int delLength=edit.oldText!=null?edit.oldText.length():0;
				applying=true;
				editable.replace(start,start+delLength,edit.newText);
				applying=false;
				UnderlineSpan[] spans=editable.getSpans(0,editable.length(),UnderlineSpan.class);
				len=spans.length;
				for(int i=0;i<len;i++) {
					editable.removeSpan(spans[i]);
				}
				Selection.setSelection(editable,edit.newText!=null?start+edit.newText.length():start);
			}
		} catch(Exception e) {
			BookWriterTools.logException(textView.getContext(),"BW.UndoRedoHelper.redo",e);
		}
	}

	/**
	 * Stops recording the text view's edits.
	 */
	public final void disconnect() {
		textView.removeTextChangedListener(watcher);
	}

}
