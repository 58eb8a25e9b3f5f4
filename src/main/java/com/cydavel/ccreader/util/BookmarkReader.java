/*
 * Reads, inserts and deletes bookmark rows through the content resolver at BookmarkProvider's URI,
 * mapping each DbHelper column to the Bookmark field of the same meaning. getBookmarks and
 * addBookmark cover the same fifteen columns, so a bookmark written by one reads back whole
 * through the other. deleteBookmark matches rows by book, chapter and position only, so every row
 * sharing those three values goes at once.
 */
package com.cydavel.ccreader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cydavel.ccreader.db.DbHelper;
import com.cydavel.ccreader.model.Bookmark;
import com.cydavel.ccreader.packageOnly.dao.BookmarkProvider;

import java.util.ArrayList;

/**
 * Reads and writes a book's bookmarks through BookmarkProvider, newest first.
 */
public class BookmarkReader {

	/** Returns null when the provider gives no cursor. */
	public static ArrayList<Bookmark> getBookmarks(Context context, String bookId) {
		// A null projection returns all columns, and the loop reads them by name; bookId is bound
		// to the placeholder, not pasted into the SQL.
		Cursor cursor = context.getContentResolver().query(BookmarkProvider.Columns.CONTENT_URI, null,
				DbHelper.BOOK_ID + " = ?", new String[]{bookId}, null);
		if (cursor == null) {
			return null;
		}
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// The finally closes the cursor even when reading a row throws partway through the loop.
		try {
			while (cursor.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				bookmark.bookId = string(cursor, DbHelper.BOOK_ID);
				bookmark.bookName = string(cursor, DbHelper.BOOK_NAME);
				bookmark.author = string(cursor, DbHelper.AUTHOR);
				bookmark.source = string(cursor, DbHelper.SOURCE);
				bookmark.chapterId = string(cursor, DbHelper.CHAPTER_ID);
				bookmark.chapterIndex = cursor.getInt(cursor.getColumnIndex(DbHelper.CHAPTER_INDEX));
				bookmark.chapterName = string(cursor, DbHelper.CHAPTER_NAME);
				bookmark.position = cursor.getInt(cursor.getColumnIndex(DbHelper.POSITION));
				bookmark.pageCount = cursor.getInt(cursor.getColumnIndex(DbHelper.PAGE_COUNT));
				bookmark.title = string(cursor, DbHelper.TITLE);
				bookmark.content = string(cursor, DbHelper.CONTENT);
				bookmark.date = string(cursor, DbHelper.DATE);
				bookmark.time = string(cursor, DbHelper.TIME);
				bookmark.type = cursor.getInt(cursor.getColumnIndex(DbHelper.TYPE));
				bookmark.extra = string(cursor, DbHelper.EXTRA);
				bookmarks.add(bookmark);
			}
		} finally {
			cursor.close();
		}
		// An empty list means the provider answered but no row has this bookId, unlike the null
		// returned for no cursor.
		return bookmarks;
	}

	public static void addBookmark(Context context, Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.BOOK_ID, bookmark.bookId);
		values.put(DbHelper.BOOK_NAME, bookmark.bookName);
		values.put(DbHelper.AUTHOR, bookmark.author);
		values.put(DbHelper.SOURCE, bookmark.source);
		values.put(DbHelper.CHAPTER_ID, bookmark.chapterId);
		values.put(DbHelper.CHAPTER_INDEX, bookmark.chapterIndex);
		values.put(DbHelper.CHAPTER_NAME, bookmark.chapterName);
		values.put(DbHelper.POSITION, bookmark.position);
		values.put(DbHelper.PAGE_COUNT, bookmark.pageCount);
		values.put(DbHelper.TITLE, bookmark.title);
		values.put(DbHelper.CONTENT, bookmark.content);
		values.put(DbHelper.DATE, bookmark.date);
		values.put(DbHelper.TIME, bookmark.time);
		values.put(DbHelper.TYPE, bookmark.type);
		values.put(DbHelper.EXTRA, bookmark.extra);
		context.getContentResolver().insert(BookmarkProvider.Columns.CONTENT_URI, values);
	}

	/** Removes the bookmarks of the same book, chapter and position. */
	public static void deleteBookmark(Context context, Bookmark bookmark) {
		// Selection arguments are strings, so position is bound as its decimal text, e.g. 1520
		// becomes "1520".
		context.getContentResolver().delete(BookmarkProvider.Columns.CONTENT_URI,
				DbHelper.BOOK_ID + " = ? AND " + DbHelper.CHAPTER_ID + " = ? AND " + DbHelper.POSITION + " = ?",
				new String[]{bookmark.bookId, bookmark.chapterId, String.valueOf(bookmark.position)});
	}

	/**
	 * The index is looked up by column name on each call, so the provider's column order does not
	 * matter.
	 */
	private static String string(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}
}
