/*
 * A font's key paired with a display label; ordering and toString both use the label.
 */
package com.torleren.bookwriter.tools;

public final class FontEntry implements Comparable {
	public String key,label;
	
	@Override
	public final int compareTo(Object obj) {
		FontEntry fontEntry=(FontEntry)obj;
		// A null entry or null label compares as equal instead of throwing.
		if(fontEntry==null||fontEntry.label==null||label==null)
			return 0;
		else return label.compareTo(fontEntry.label);
	}
	
	public FontEntry(String key,String label) {
		this.key=key;
		this.label=label;
	}
	
	@Override
	public final String toString() {
		return label;
	}
}
