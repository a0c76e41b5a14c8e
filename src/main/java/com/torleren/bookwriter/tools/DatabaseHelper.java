/*
 * Creates and migrates the app's SQLite file data.db at schema version 26. SQLiteOpenHelper calls
 * onCreate for a new file, which builds all eight tables in their current form, and onUpgrade for
 * an older file, which applies each guarded step whose version lies above the stored one, in
 * ascending order. A schema change therefore needs three edits kept in step: the CREATE statement
 * in onCreate, a new guarded step in onUpgrade, and the version number passed to the superclass.
 */
package com.torleren.bookwriter.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Used only to hand to BookWriterTools.logException when a migration step fails.
	 */
	private Context context=null;
	
	DatabaseHelper(Context context) {
		// Raising this number is what makes existing installs run onUpgrade; any new step must be
		// guarded by the new number.
		super(context,"data.db",null,26);
		this.context=context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// These column lists must match what onUpgrade produces from any older version, or new and
		// upgraded installs end up with different schemas.
		db.execSQL("CREATE TABLE T_BOOKS(BookID INTEGER PRIMARY KEY, Name TEXT, Deleted INTEGER, StoryID TEXT, Synopsis TEXT, Tags TEXT, Language TEXT, Category TEXT, CoverImage TEXT, RatingLastCheckedDate TEXT, RatingLastNewDate TEXT, AverageRating REAL, Subscribers INTEGER, NumRatings INTEGER, NewCover INTEGER, AgeRating INTEGER, Font TEXT, Notes TEXT)");
		db.execSQL("CREATE TABLE T_NAMES(NameID INTEGER PRIMARY KEY, BookID INTEGER, Type TEXT, Part1 TEXT, Part2 TEXT, Part3 TEXT, Part4 TEXT, Part5 TEXT)");
		db.execSQL("CREATE TABLE T_CHAPTERS(ChapterID INTEGER, Version INTEGER, BookID INTEGER, ChapterName TEXT, ChapterNumber INTEGER, Current INTEGER, ChangeDate TEXT, Script TEXT, PRIMARY KEY (ChapterID, Version))");
		db.execSQL("CREATE TABLE T_STORIES(StoryID TEXT PRIMARY KEY, UserID TEXT, UserName TEXT, Title TEXT, Version INTEGER, StoryType INTEGER, Language TEXT, Text TEXT, CreatedDate TEXT, AgeRating INTEGER, AverageRating REAL, Subscribers INTEGER, NumRatings INTEGER, Synopsis TEXT, Category TEXT, CoverImage TEXT, ReadPosition TEXT, Font TEXT, WordCount INTEGER)");
		db.execSQL("CREATE TABLE T_PLOTLINES(PlotlineID INTEGER PRIMARY KEY, BookID INTEGER, Title TEXT, Position INTEGER)");
		db.execSQL("CREATE TABLE T_PLOTLINEITEMS(PlotlineItemID INTEGER PRIMARY KEY, PlotlineID INTEGER, Title TEXT, Position INTEGER)");
		db.execSQL("CREATE TABLE T_COLLABORATIONS(BookID INTEGER PRIMARY KEY, CollaborationID TEXT, UserID TEXT, UserName TEXT, Version INTEGER, CreatedDate TEXT, LastEditedDate TEXT, LastEditedByUserID TEXT, LastEditedByUserName TEXT, Updated INTEGER, PublishUnder INTEGER, OnlyAuthorPublish INTEGER, OnlyAuthorUnpublish INTEGER)");
		db.execSQL("CREATE TABLE T_AUTHORS(UserID TEXT PRIMARY KEY, UserName TEXT, Location TEXT, Biography TEXT, NumStories INTEGER, Followers INTEGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A failure outside addColumn, such as a CREATE TABLE that throws, jumps to the catch and
		// skips every later step, whereas addColumn catches its own errors so one failed ALTER
		// lets the rest continue.
		try {
			if(oldVersion<2&&newVersion>=2) addColumn(db,"T_BOOKS","Deleted",ColumnType.INTEGER);
			if(oldVersion<3&&newVersion>=3) addColumn(db,"T_CHAPTERS","ChapterName",ColumnType.TEXT);
			if(oldVersion<4&&newVersion>=4) db.execSQL("CREATE TABLE T_STORIES(StoryID TEXT PRIMARY KEY, UserID TEXT, UserName TEXT, Title TEXT, Version INTEGER, StoryType INTEGER, Language TEXT, Text TEXT, CreatedDate TEXT, AgeRating INTEGER, AverageRating REAL, Subscribers INTEGER, NumRatings INTEGER, Synopsis TEXT, Category TEXT, CoverImage TEXT, ReadPosition TEXT, Font TEXT, WordCount INTEGER)");
			if(oldVersion<5&&newVersion>=5) addColumn(db,"T_BOOKS","StoryID",ColumnType.TEXT);
			if(oldVersion<6&&newVersion>=6) addColumn(db,"T_STORIES","Subscribers",ColumnType.INTEGER);
			if(oldVersion<7&&newVersion>=7) addColumn(db,"T_STORIES","NumRatings",ColumnType.INTEGER);
			if(oldVersion<8&&newVersion>=8) addColumn(db,"T_BOOKS","Synopsis",ColumnType.TEXT);
			if(oldVersion<9&&newVersion>=9) addColumn(db,"T_STORIES","Synopsis",ColumnType.TEXT);
			if(oldVersion<10&&newVersion>=10) addColumn(db,"T_BOOKS","Tags",ColumnType.TEXT);
			if(oldVersion<11&&newVersion>=11) {
				db.execSQL("CREATE TABLE T_PLOTLINES(PlotlineID INTEGER PRIMARY KEY, BookID INTEGER, Title TEXT, Position INTEGER)");
				db.execSQL("CREATE TABLE T_PLOTLINEITEMS(PlotlineItemID INTEGER PRIMARY KEY, PlotlineID INTEGER, Title TEXT, Position INTEGER)");
			}
			if(oldVersion<12&&newVersion>=12) addColumn(db,"T_BOOKS","Language",ColumnType.TEXT);
			if(oldVersion<13&&newVersion>=13) addColumn(db,"T_NAMES","Part5",ColumnType.TEXT);
			if(oldVersion<14&&newVersion>=14) {
				addColumn(db,"T_BOOKS","Category",ColumnType.TEXT);
				addColumn(db,"T_BOOKS","CoverImage",ColumnType.TEXT);
				addColumn(db,"T_BOOKS","RatingLastCheckedDate",ColumnType.TEXT);
				addColumn(db,"T_BOOKS","RatingLastNewDate",ColumnType.TEXT);
			}
			if(oldVersion<15&&newVersion>=15) {
				addColumn(db,"T_STORIES","Category",ColumnType.TEXT);
				addColumn(db,"T_STORIES","CoverImage",ColumnType.TEXT);
			}
			if(oldVersion<16&&newVersion>=16) {
				addColumn(db,"T_BOOKS","AverageRating",ColumnType.REAL);
				addColumn(db,"T_BOOKS","Subscribers",ColumnType.INTEGER);
				addColumn(db,"T_BOOKS","NumRatings",ColumnType.INTEGER);
			}
			if(oldVersion<17&&newVersion>=17) addColumn(db,"T_BOOKS","NewCover",ColumnType.INTEGER);
			// Databases older than 18 get the collaborations table with PublishUnder and both
			// OnlyAuthor columns already in it.
			if(oldVersion<18&&newVersion>=19) db.execSQL("CREATE TABLE T_COLLABORATIONS(BookID INTEGER PRIMARY KEY, CollaborationID TEXT, UserID TEXT, UserName TEXT, Version INTEGER, CreatedDate TEXT, LastEditedDate TEXT, LastEditedByUserID TEXT, LastEditedByUserName TEXT, Updated INTEGER, PublishUnder INTEGER, OnlyAuthorPublish INTEGER, OnlyAuthorUnpublish INTEGER)");
			// A version-18 database already has T_COLLABORATIONS but lacks these three columns, so
			// only they are added.
			if(oldVersion==18&&newVersion>=19) {
				addColumn(db,"T_COLLABORATIONS","PublishUnder",ColumnType.INTEGER);
				addColumn(db,"T_COLLABORATIONS","OnlyAuthorPublish",ColumnType.INTEGER);
				addColumn(db,"T_COLLABORATIONS","OnlyAuthorUnpublish",ColumnType.INTEGER);
			}
			if(oldVersion<20&&newVersion>=20) addColumn(db,"T_STORIES","ReadPosition",ColumnType.TEXT);
			if(oldVersion<21&&newVersion>=21) addColumn(db,"T_BOOKS","AgeRating",ColumnType.INTEGER);
			if(oldVersion<22&&newVersion>=22) {
				addColumn(db,"T_BOOKS","Font",ColumnType.TEXT);
				addColumn(db,"T_STORIES","Font",ColumnType.TEXT);
			}
			if(oldVersion<23&&newVersion>=23) addColumn(db,"T_BOOKS","Notes",ColumnType.TEXT);
			if(oldVersion<24&&newVersion>=24) db.execSQL("CREATE TABLE T_AUTHORS(UserID TEXT PRIMARY KEY, UserName TEXT, Location TEXT, Biography TEXT, NumStories INTEGER, Followers INTEGER)");
			if(oldVersion<25&&newVersion>=25) addColumn(db,"T_STORIES","WordCount",ColumnType.INTEGER);
			// Only a T_AUTHORS table created at version 24 or 25 lacks Followers; databases below
			// 24 got it from the CREATE statement above.
			if(oldVersion>23&&oldVersion<26&&newVersion>=26) addColumn(db,"T_AUTHORS","Followers",ColumnType.INTEGER);
		} catch(Exception e) {
			BookWriterTools.logException(context,"DataHelper.onUpgrade",e);
		}
	}
	
	/**
	 * Builds the statement by concatenation, e.g. T_BOOKS, Notes, TEXT gives ALTER TABLE T_BOOKS
	 * ADD COLUMN Notes TEXT; any error, such as the column already existing, is logged and
	 * swallowed.
	 */
	private void addColumn(SQLiteDatabase db, String table, String columnName, ColumnType type) {
		try {
			db.execSQL("ALTER TABLE "+table+" ADD COLUMN "+columnName+" "+type.toString());
		} catch(Exception e) {
			BookWriterTools.logException(context,"DataHelper.addColumn",e);
		}
	}
}
