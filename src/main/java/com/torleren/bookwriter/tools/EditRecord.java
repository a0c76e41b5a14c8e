/*
 * Package-private mutable record; the constructor stores the three values unchanged.
 */
package com.torleren.bookwriter.tools;

/**
 * One undoable edit: at start, oldText was replaced by newText. Either text may be empty.
 */
final class EditRecord {
	/**
	 * Character offset in the edited text where both texts begin.
	 */
	int start;
	CharSequence oldText;
	CharSequence newText;
	
	EditRecord(int start, CharSequence oldText, CharSequence newText) {
		super();
		this.start=start;
		this.oldText=oldText;
		this.newText=newText;
	}
}
