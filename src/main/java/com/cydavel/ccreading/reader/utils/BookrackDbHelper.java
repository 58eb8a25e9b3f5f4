/*
 * Manages the local bookshelf SQLite database at version 5. It holds the shelf table
 * goodlook_reader_shujia and a table of deleted book ids. One shared instance built from the
 * application context serves all callers. Reads go through rawQuery; writes go through execSQL,
 * single statements via execute and batches of deletes inside one transaction via runBatch. A book
 * counts as on the shelf when its row has addShelf 1, which insertBook and deleteLocal both check
 * first.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cydavel.ccreader.codelib.io.TimeUtils;

import java.util.ArrayList;

/**
 * 书架的数据库SQL
 */

public class BookrackDbHelper extends SQLiteOpenHelper {
	private static BookrackDbHelper instance=null;

	private BookrackDbHelper(Context context){
		super(context, "goodlook_bookrack.db", null, 5);
	}

	/**
	 * Double-checked locking creates a single instance; holding only the application context keeps
	 * the helper from pinning an activity.
	 */
	public static BookrackDbHelper getInstance(Context context){
		if(instance==null){
			synchronized (BookrackDbHelper.class) {
				if(instance==null){
					instance=new BookrackDbHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String sql,String selectionArgs[]){
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * cmBookId is a comma-separated id list whose items may be single-quoted, and each id becomes
	 * a bound placeholder. For "'a1', 'b''2'" the ids are a1 and b'2, and the statement ends in
	 * "in(?,?)". state is concatenated as a number.
	 */
	public void updateState(String cmBookId,int state){
        TimeUtils.getCurrentTime();
		ArrayList<String> ids = splitIdList(cmBookId);
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		getReadableDatabase().execSQL("update goodlook_reader_shujia set state ="+state+" where bookid in("+placeholders+")", ids.toArray());
	}

	/**
	 * Trims each piece, strips one pair of surrounding single quotes and turns doubled quotes back
	 * into one. Empty pieces are skipped, and a null list gives no ids.
	 */
	private static ArrayList<String> splitIdList(String idList) {
		ArrayList<String> ids = new ArrayList<String>();
		if (idList == null) return ids;
		for (String part : idList.split(",")) {
			String id = part.trim();
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1).replace("''", "'");
			} else if (id.length() == 0) {
				continue;
			}
			ids.add(id);
		}
		return ids;
	}

	public void insertBook(String bookId, String bookName, String bookCover,
						   String chapterNum,String bookAuthor, String readState,
						   String lastChapterId,int lastChapterOrder,String lastChapterName,
						   String cmBookId,String syncData,int source,int addShelf,int readChapterNum,String newestChapterId){ //插入到数据库.
		// The insert is skipped when the book is already on the shelf; a row with the same bookid
		// but addShelf other than 1 does not block it. The last-read chapter is packed as
		// id#order#name, for example c12#5#Chapter 5, and mark starts with a zero bookmark count.
		if(!isOnShelf(bookId)) {
			String bookLast=lastChapterId+"#"+lastChapterOrder+"#"+lastChapterName;
			String time = TimeUtils.getCurrentTime();
			execute("insert into goodlook_reader_shujia(name,bookid,iconpath,mark,chapternum,author,state,changetime,last,cmbookid,sync, source, addShelf, readChapterNum," +
							" newestChapter)" +
							" "+"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[]{bookName, bookId, bookCover, "{'markNum':'0'}", ""+chapterNum, bookAuthor,
							readState, time, bookLast, cmBookId,syncData,source,
							addShelf,readChapterNum,newestChapterId });
		}else{
			Log.v("LiHua","本地数据库中已存在该书！");
		}
	}

	/**
	 * Callers such as insertBook and deleteLocal therefore get no signal when a statement fails.
	 */
	public void execute(String sql, Object[] bindArgs){
		SQLiteDatabase database=getWritableDatabase();
		try {
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			// 执行失败时忽略.
		}
	}

	/**
	 * DatabaseUtils.sqlEscapeString quotes and escapes each id into its own delete statement, so
	 * O'Neil becomes 'O''Neil'. All the statements run in one transaction.
	 */
	public void deleteBooks(ArrayList<String> bookListLocal){ //删除书架中的书.
		pendingDeletes=bookListLocal;
		Log.v("devuser","deletelist的大小:"+Integer.toString(pendingDeletes.size()));
		String arr[]=new String[bookListLocal.size()];
		for(int i=0;i<bookListLocal.size();i++){
			arr[i]="delete from goodlook_reader_shujia where bookid="+DatabaseUtils.sqlEscapeString(String.valueOf(bookListLocal.get(i)));
		}
		String[] sql=new String[bookListLocal.size()];
		System.arraycopy(arr, 0, sql, 0, bookListLocal.size());
		runBatch(sql);
		Log.v("devuser","delete删除成功"+Integer.toString(pendingDeletes.size()));
	}

	private ArrayList<String> pendingDeletes;
	/**
	 * setTransactionSuccessful is reached only when every statement succeeds. An exception from
	 * any one makes endTransaction roll all of them back, and the exception then propagates to the
	 * caller.
	 */
	public void runBatch(String[] commands){
		SQLiteDatabase database=getWritableDatabase();
		database.beginTransaction(); //创建数据库事务.
		try {
			for (int i = 0; i < commands.length; i++) {
				database.execSQL(commands[i]);
			}
			database.setTransactionSuccessful(); //执行完成后标记SQL事件成功.
		} finally {
			database.endTransaction(); //数据库事务关闭.
		}
	}

	/**
	 * True only for rows marked addShelf 1, unlike exists, which matches any row with the id.
	 */
	public boolean isOnShelf(String bookId){
		Cursor cursor=query("select * from goodlook_reader_shujia where bookid = ? and addShelf = '1'", new String[]{bookId});
		int count=cursor.getCount();
		cursor.close();
		return count!=0;
	}

	public boolean exists(String bookId){
		Cursor cursor=query("select * from goodlook_reader_shujia where bookid = ?", new String[]{bookId});
		int count=cursor.getCount();
		cursor.close();
		return count!=0;
	}

	/**
	 * When the book is on the shelf, every row with that bookid is deleted, including rows not
	 * marked addShelf 1.
	 */
	public void deleteLocal(String bookId){
		boolean exist = isOnShelf(bookId);
		if(exist){
			Log.v("devuser", "本地删除数据--" + bookId);
			execute("delete from goodlook_reader_shujia where bookid=?", new Object[]{bookId});
		}
	}

	public void updateChangeTime(String cmBookId){
		String time = TimeUtils.getCurrentTime();
		getReadableDatabase().execSQL("update goodlook_reader_shujia set changetime ="+time+" where bookid=?", new Object[]{cmBookId});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the full version 5 schema here, so onUpgrade does not run for them.
		db.execSQL("CREATE TABLE " + "goodlook_reader_shujia" + "(" +
				"_id" + " INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"name" + " TEXT NOT NULL," +
				"bookid" + " TEXT NOT NULL," +
				"iconpath" + " TEXT NOT NULL," +
				"mark" + " TEXT," +
				"chapternum" + " TEXT," +
				"author" + " TEXT,"+
				"state" + " TEXT,"+
				"changetime" + " TEXT,"+
				"last" + " TEXT,"+
				"cmbookid" + " TEXT,"+
				"sync" + " TEXT,"+
				"source" + " INTEGER DEFAULT 1," +
				"addShelf" + " INTEGER DEFAULT 1," +
				"readChapterNum" + " INTEGER DEFAULT 1," +
				"newestChapter" + " TEXT"+ ")");
		db.execSQL("CREATE TABLE " + "goodlook_reader_shujia_delete" + "(" +
				"_id" + " INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"bookid" + " TEXT NOT NULL " +
				 ")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 2 are dropped and rebuilt, losing their rows. Versions 2 to
		// 4 each add only the columns they lack; for example, a version 3 database gains addShelf,
		// readChapterNum and newestChapter.
		if(oldVersion<2){
			db.execSQL("DROP TABLE IF EXISTS goodlook_reader_shujia");
			db.execSQL("DROP TABLE IF EXISTS goodlook_reader_shujia_delete");
			onCreate(db);
		}else if(oldVersion==2){
			db.execSQL("alter table goodlook_reader_shujia ADD  source INTEGER NOT NULL Default 1 ");
			db.execSQL("alter table goodlook_reader_shujia ADD addShelf INTEGER NOT NULL Default 1");
			db.execSQL("alter table goodlook_reader_shujia ADD readChapterNum INTEGER NOT NULL Default 1");
			db.execSQL("alter table goodlook_reader_shujia ADD newestChapter TEXT");
		}else if(oldVersion==3){
			db.execSQL("alter table goodlook_reader_shujia ADD addShelf INTEGER NOT NULL Default 1");
			db.execSQL("alter table goodlook_reader_shujia ADD readChapterNum INTEGER NOT NULL Default 1");
			db.execSQL("alter table goodlook_reader_shujia ADD newestChapter TEXT");
		}else if(oldVersion==4){
			db.execSQL("alter table goodlook_reader_shujia ADD readChapterNum INTEGER NOT NULL Default 1");
			db.execSQL("alter table goodlook_reader_shujia ADD newestChapter TEXT");
		}

	}
}
