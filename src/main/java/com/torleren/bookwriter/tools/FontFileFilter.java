/*
 * Accepts entries that are not directories and whose names end in .ttf or .otf in any letter case,
 * checking the file on disk as well as the name.
 */
package com.torleren.bookwriter.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

final class FontFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String filename) {
		File file=new File(dir,filename);
		return !file.isDirectory()&&
				(filename.toLowerCase(Locale.getDefault()).endsWith(".ttf")||
						filename.toLowerCase(Locale.getDefault()).endsWith(".otf"));
	}
}
