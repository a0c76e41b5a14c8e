/*
 * Pairs a name with a count, shown as "name (count)", e.g. "Drafts (4)".
 */
package com.torleren.bookwriter.model;

public final class NamedCount {
	public String name;
	private int count;

	public NamedCount(String name, int count) {
		super();
		this.name = name;
		this.count = count;
	}

	public String toString() {
		return name + " (" + String.valueOf(count) + ")";
	}
}
