/*
 * Enumeration of text edit kinds, with NOT_DEF beside insert, delete and paste.
 */
package com.torleren.bookwriter.tools;

enum EditType {
	INSERT,DELETE,PASTE, NOT_DEF
}
