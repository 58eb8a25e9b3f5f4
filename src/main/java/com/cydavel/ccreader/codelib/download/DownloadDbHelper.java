/*
 * Opens the yl_download.db SQLite database at version 1 and gives the download code raw query and
 * execute access to its single download_info table.
 */
package com.cydavel.ccreader.codelib.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context) {
        super(context, "yl_download.db", null, 1);
    }

    /**
     * 实例化SQLiteDatabase对象，调用rawQuery方法查询数据
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * 拿到数据库对象，调用sql语言操作
     */
    public void execute(String sql, Object[] args) {
        // Writes also go through getReadableDatabase, which normally hands back the same writable
        // database the helper keeps open.
        getReadableDatabase().execSQL(sql, args);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because the service and DownloadUtil read rows by index: state is
        // 5, jindu (progress) 6 and filepath 7.
        db.execSQL("CREATE TABLE download_info(_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,gameid TEXT NOT NULL,type TEXT NOT NULL,url TEXT,state TEXT,jindu TEXT,filepath TEXT NOT NULL,filetype TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 数据库版本升级时删除旧表并重新建表
        db.execSQL("DROP TABLE IF EXISTS download_info");
        onCreate(db);
    }
}
