/*
 * Exposes the "bookmarks" table of DbHelper as a ContentProvider under two URI forms: the whole
 * table (match code 1) and one row addressed by numeric id (match code 2). Each write calls
 * notifyChange on success. query registers its cursor for those notifications, so observers of the
 * URI are told to reload. delete and update turn any exception, including an unknown URI, into a
 * return of 0. query throws on an unknown URI but returns null when the database call fails.
 * insert reports every failure as an exception.
 */
package com.cydavel.ccreader.packageOnly.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cydavel.ccreader.db.DbHelper;
import com.cydavel.log.Logger;

public class BookmarkProvider extends ContentProvider {
	/**
	 * Shared by all instances. Code 1 is the table, code 2 is a single row.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Created in onCreate, which the platform calls before any query or write reaches this
	 * provider.
	 */
	private DbHelper dbHelper;
	static {
		// Create and initialize URI matcher.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The "#" in the second pattern accepts only digits, so "bookmarks/12" matches code 2
		// while "bookmarks/abc" matches nothing.
		uriMatcher.addURI(
				"com.lectek.android.sfreader.BookmarkProvider",
				"bookmarks", 1);
		uriMatcher.addURI(
				"com.lectek.android.sfreader.BookmarkProvider",
				"bookmarks/#", 2);
	}

	/**
	 * Only the table URI accepts inserts. A row id of 0 or less, or any exception from the
	 * database, ends in the same SQLException, so callers never receive a null Uri.
	 */
	private Uri insertRow(Uri uri, ContentValues contentValues) {
		SQLiteDatabase database = null;
		long rowID = 0;
		int uriType = uriMatcher.match(uri);
		if (uriType == 1) {

			try {
				database = dbHelper.getWritableDatabase();
				rowID = database.insert("bookmarks", "", contentValues);
				if (rowID > 0) {
					// The row URI is built from Columns.CONTENT_URI, so row id 7 gives
					// ".../bookmarks/7".
					return ContentUris.withAppendedId(
							Columns.CONTENT_URI, rowID);
				}
			} catch (Exception e) {
			}

			throw new SQLException("Failed to insert row into " + uri);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Each insert notifies on its own row URI, and one more notification follows for the batch
		// URI. A failing row throws out of the loop, leaving the earlier rows stored.
		final int numValues = values.length;
		for (int i = 0; i < numValues; i++) {
			insert(uri, values[i]);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return numValues;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case 1:
				count = db.delete("bookmarks", selection, selectionArgs);
				break;

			case 2:
				// For "bookmarks/5" the path segments are ["bookmarks", "5"], so this yields "5".
				// With selection "title=?" the where clause becomes "_id=5 AND (title=?)".
				String id = uri.getPathSegments().get(1);
				count = db.delete("bookmarks", "_id="
						+ id
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
								+ ')' : ""), selectionArgs);
				break;
			default:
				// This throw happens inside the try, so it is caught below and delete returns 0
				// rather than failing.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			Logger.error("BookmarkProvider", "delete: " + e.getMessage());
			count = 0;
		}
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		String result;
		switch (uriMatcher.match(uri)) {
		case 1: {
			result = "vnd.android.cursor.dir/vnd.lectek.hd.bookmark";
			break;
		}

		case 2: {
			result = "vnd.android.cursor.item/vnd.lectek.hd.bookmar";
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = insertRow(uri, values);
		// Reached only after a successful insert, because insertRow throws in every other case.
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		Logger.debug("Download Provider", "onCreate");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// An optional "?limit=20" on the URI becomes the LIMIT clause. With no such parameter the
		// limit is null and all rows come back.
		String limit = uri.getQueryParameter("limit");

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 1:
			queryBuilder.setTables("bookmarks");
			break;
		case 2:
			queryBuilder.setTables("bookmarks");
			// The builder ANDs this id condition with any caller selection.
			queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		default:
			// This throw is outside the try below, so unlike in delete and update an unknown URI
			// reaches the caller.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// When the caller gives no order, the newest rows by _id come first.
			orderBy = "_id DESC";
		} else {
			orderBy = sortOrder;
		}
		try {
			cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					projection, selection, selectionArgs, null, null, orderBy,
					limit);
			// Lets the notifyChange calls in insert, delete and update tell this cursor's
			// observers to requery.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			Logger.error("BookmarkProvider", "query: " + e.getMessage());
			cursor = null;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case 1:
				count = db.update("bookmarks", values, selection, selectionArgs);
				break;
			case 2:
				String id = uri.getPathSegments().get(1);
				count = db.update("bookmarks", values, "_id="
						+ id
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
								+ ')' : ""), selectionArgs);
				break;

			default:
				// Caught below like the one in delete, so update returns 0 for an unknown URI.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			Logger.error("BookmarkProvider", "update: " + e.getMessage());
			count = 0;
		}
		return count;
	}

	public static final class Columns implements BaseColumns {
		/**
		 * Matches the match-code-1 pattern, and insertRow appends row ids to it.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.lectek.android.sfreader.BookmarkProvider/bookmarks");
	}
}
