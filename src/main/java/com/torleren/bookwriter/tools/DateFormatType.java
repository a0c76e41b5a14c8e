/*
 * Two constants; both layouts use 24-hour HH fields and include seconds.
 */
package com.torleren.bookwriter.tools;

/**
 * Date text layouts parseDate reads: DB is yyyy-MM-dd HH:mm:ss, Web is dd/MM/yyyy HH:mm:ss.
 */
public enum DateFormatType {
	DB, Web
}
