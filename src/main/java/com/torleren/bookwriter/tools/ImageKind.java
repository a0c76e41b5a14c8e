package com.torleren.bookwriter.tools;

/**
 * Local folder saveImage writes to: the covers folder or the user image folder.
 */
public enum ImageKind {
	COVER_IMAGE, USER_IMAGE
}
