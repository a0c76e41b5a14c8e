/*
 * Filename filter that accepts any name ending in .bwf in any letter case, judging by the name
 * alone.
 */
package com.torleren.bookwriter.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

final class BwfFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String filename) {
		return filename.toLowerCase(Locale.getDefault()).endsWith(".bwf");
	}
}
