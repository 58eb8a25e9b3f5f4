/*
 * Creates the bookmarks table in its own SQLite file the first time the database is opened, with
 * one column per Bookmark field. It rebuilds the table whenever the schema version goes up.
 */
package com.cydavel.ccreader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's own database: the bookmarks table behind BookmarkProvider.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String NAME = "ccreader_bookmarks.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and that drops every stored
	 * bookmark.
	 */
	private static final int VERSION = 1;

	public static final String TABLE_BOOKMARKS = "bookmarks";
	public static final String BOOK_ID = "book_id";
	public static final String BOOK_NAME = "book_name";
	public static final String AUTHOR = "author";
	public static final String SOURCE = "source";
	public static final String CHAPTER_ID = "chapter_id";
	public static final String CHAPTER_INDEX = "chapter_index";
	public static final String CHAPTER_NAME = "chapter_name";
	public static final String POSITION = "position";
	public static final String PAGE_COUNT = "page_count";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String TYPE = "type";
	public static final String EXTRA = "extra";

	public DbHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rows get their _id from the autoincrement key on insert. Chapter index, position, page
		// count and type are INTEGER columns; all the others are TEXT, including date and time.
		db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BOOK_ID + " TEXT, " + BOOK_NAME + " TEXT, " + AUTHOR + " TEXT, " + SOURCE + " TEXT, "
				+ CHAPTER_ID + " TEXT, " + CHAPTER_INDEX + " INTEGER, " + CHAPTER_NAME + " TEXT, "
				+ POSITION + " INTEGER, " + PAGE_COUNT + " INTEGER, " + TITLE + " TEXT, " + CONTENT + " TEXT, "
				+ DATE + " TEXT, " + TIME + " TEXT, " + TYPE + " INTEGER, " + EXTRA + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no data: the old table and all its rows are dropped, and onCreate then
		// builds an empty table in the current layout.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
		onCreate(db);
	}
}
