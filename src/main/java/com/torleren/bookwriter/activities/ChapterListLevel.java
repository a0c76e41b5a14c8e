package com.torleren.bookwriter.activities;

/**
 * A simple Enum for specifying level types
 *
 */
enum ChapterListLevel {
	/**
	 * Each constant names one level of the chapter list screen.
	 */
	TopLevel, 
	Name, 
	Chapter
}
