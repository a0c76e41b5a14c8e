/*
 * Turns each user edit of a text field into an undo history entry and merges quick runs of typing
 * or deleting into one record. beforeTextChanged keeps the replaced text. onTextChanged then takes
 * the new text, classifies the edit, and either extends the current record or adds a new one. Both
 * do nothing while editor.applying is set, so text applied by undo or redo is not recorded.
 */
package com.torleren.bookwriter.tools;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Helper class used to observe the change events from an EditText
 */
final class UndoTextWatcher implements TextWatcher {

	private EditType lastEditType;

	private long lastEditTime;

	private UndoRedoHelper editor;

	private CharSequence oldText;

	private CharSequence newText;

	UndoTextWatcher(UndoRedoHelper editor) {
		this.editor = editor;
		lastEditType = EditType.NOT_DEF;
		lastEditTime = 0L;
	}

	UndoTextWatcher(UndoRedoHelper editor, byte ignored) {
		this(editor);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (!editor.applying)
			oldText = s.subSequence(start, start + count);	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!editor.applying) {
			newText = s.subSequence(start, start + count);

			EditType editType;
			if (!TextUtils.isEmpty(oldText) && TextUtils.isEmpty(newText)) {
				editType = EditType.DELETE;
			} else if (TextUtils.isEmpty(oldText) && !TextUtils.isEmpty(newText)) {
				editType = EditType.INSERT;
			} else {
				editType = EditType.PASTE;
			}

			// Consecutive adjacent edits of the same kind within a second are merged into one record
			EditRecord lastRecord = editor.history.getCurrent();
			if (lastEditType == editType && EditType.PASTE != editType && System.currentTimeMillis() - lastEditTime <= 1000L && lastRecord != null && isAdjacent(lastRecord, editType, start)) {
				if (editType == EditType.DELETE) {
					lastRecord.start = start;
					lastRecord.oldText = TextUtils.concat(oldText, lastRecord.oldText);
				} else {
					lastRecord.newText = TextUtils.concat(lastRecord.newText, newText);
				}
			} else {
				editor.history.add(new EditRecord(start, oldText, newText));
			}

			lastEditType = editType;
			// This is measured from the previous edit, not from the record's first one, so a run
			// keeps growing as long as each keystroke follows within a second.
			lastEditTime = System.currentTimeMillis();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * For example, backspacing at 6 and then at 5 merges because 5 + 1 == 6; the record moves to 5
	 * with the new character prepended. Typing at 5 and then at 6 merges because 5 + 1 == 6, and
	 * the new text is appended.
	 */
	private boolean isAdjacent(EditRecord record, EditType editType, int start) {
		if (editType == EditType.DELETE)
			return start + oldText.length() == record.start;
		return record.start + (record.newText == null ? 0 : record.newText.length()) == start;
	}
}
