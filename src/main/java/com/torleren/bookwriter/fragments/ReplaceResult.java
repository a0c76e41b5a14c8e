/*
 * Pairs the number of name replacements made in a chapter with the rewritten chapter text.
 */
package com.torleren.bookwriter.fragments;

public final class ReplaceResult {
	int count;
	String text;

	public ReplaceResult(int count, String text) {
		this.count = count;
		this.text = text;
	}
}
