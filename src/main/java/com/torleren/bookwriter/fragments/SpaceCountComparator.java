/*
 * Used to sort name variants so multi-word forms are replaced before their single-word parts.
 */
package com.torleren.bookwriter.fragments;

import java.util.Comparator;

// Orders strings by their number of spaces, most first.
final class SpaceCountComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		int space1 = 0, space2 = 0;
		for (int i = 0; i < s1.length(); i++) {
			if (s1.charAt(i) == ' ') {
				space1++;
			}
		}
		for (int i = 0; i < s2.length(); i++) {
			if (s2.charAt(i) == ' ') {
				space2++;
			}
		}
		// Comparing space2 to space1 gives descending order: "x y z" (2 spaces) sorts before "x z"
		// (1) and "x" (0). Equal counts compare as 0.
		return Integer.valueOf(space2).compareTo(Integer.valueOf(space1));
	}
}
