/*
 * Undo/redo list for UndoRedoHelper: add appends an edit, getPrevious steps back for undo and
 * getNext forward for redo, all moving one shared cursor.
 */
package com.torleren.bookwriter.tools;

import java.util.LinkedList;

final class EditHistory {
	/**
	 * Count of entries currently applied; entries from this index on can be redone.
	 */
	int cursor=0;
	// maximum number of kept edits, negative means unlimited
	int limit=-1;
	final LinkedList stack=new LinkedList();
	
	void add(EditRecord edit) {
		// drop the redo entries behind the cursor
		while(stack.size()>cursor) {
			stack.removeLast();
		}
		stack.add(edit);
		cursor++;
		// Oldest entries are dropped to fit the limit; e.g. limit 2, cursor 2, adding a third
		// gives cursor 3, then trimming leaves cursor 2.
		if(limit>=0) {
			while(stack.size()>limit) {
				stack.removeFirst();
				cursor--;
			}
			if(cursor<0) cursor=0;
		}
	}
	
	EditRecord getCurrent() {
		return cursor==0?null:(EditRecord)stack.get(cursor-1);
	}
	
	/**
	 * Moves the cursor first, so a later getNext returns this same record; at either end null
	 * comes back and the cursor stays put.
	 */
	EditRecord getPrevious() {
		EditRecord edit;
		if(cursor==0) {
			edit=null;
		} else {
			cursor--;
			edit=(EditRecord)stack.get(cursor);
		}
		return edit;
	}
	
	EditRecord getNext() {
		EditRecord edit;
		if(cursor>=stack.size()) {
			edit=null;
		} else {
			edit=(EditRecord)stack.get(cursor);
			cursor++;
		}
		return edit;
	}
}
