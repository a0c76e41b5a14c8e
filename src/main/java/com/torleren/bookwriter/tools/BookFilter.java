/*
 * Three constants; All puts no condition on the archived flag.
 */
package com.torleren.bookwriter.tools;

/**
 * Which books getBooks returns: all, only archived (Deleted = 1) or only the others.
 */
public enum BookFilter {
	All, Deleted, NotDeleted
}
