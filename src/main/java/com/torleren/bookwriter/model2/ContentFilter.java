/*
 * Content filter choices; the only constant is HIDE_NSFW.
 */
package com.torleren.bookwriter.model2;

public enum ContentFilter
{
	HIDE_NSFW;
}
