/*
 * SQLite column types; DatabaseHelper.addColumn writes the constant's name straight into its ALTER
 * TABLE statement.
 */
package com.torleren.bookwriter.tools;

enum ColumnType {
	REAL,TEXT,INTEGER
}
