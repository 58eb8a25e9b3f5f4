package com.cydavel.shelf;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.test.AppTestBase;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the shelf tests share: the shelf screen, its table and the account's shelf on the server. */
abstract class ShelfTestBase extends AppTestBase {
    protected PrefsHelper prefs;

    @Before
    public void shelfPrefs() {
        prefs = new PrefsHelper(app());
    }

    /** The ids on this account's shelf, as the server keeps it. */
    protected List<String> serverShelf() throws Exception {
        JSONArray list = call("/book/stack", token, "phone", phone).getJSONObject("content")
                .getJSONArray("listreaderbook");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("bookid"));
        }
        return ids;
    }

    /** Reads a chapter as the signed-in account, so the server records it in the reading history. */
    protected void read(String bookId, int sort) throws Exception {
        call("/book/contentbook", token, "bookid", bookId, "cataloguesort", "" + sort);
    }

    /** Launches the main screen (the shelf is its first tab) and waits until the shelf shows count tiles and is synced. */
    protected ActivityController<SlidingMenuActivity> openShelf(final int count) throws Exception {
        final ActivityController<SlidingMenuActivity> controller =
                Robolectric.buildActivity(SlidingMenuActivity.class).setup();
        idleUntil(() -> grid(controller.get()).getAdapter() != null
                && grid(controller.get()).getAdapter().getCount() == count);
        // The account's shelf may still be on its way; a book removed before it comes would come back.
        idleUntilWorkersEnd();
        return controller;
    }

    protected static GridView grid(SlidingMenuActivity activity) {
        return (GridView) activity.findViewById(R.id.listView_shujia_tushu);
    }

    /** The tile at position as the grid draws it. */
    protected static View tile(SlidingMenuActivity activity, int position) {
        GridView grid = grid(activity);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The titles of the book tiles, in shelf order (the last tile, "+", has none). */
    protected static List<String> titles(SlidingMenuActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid(activity).getAdapter().getCount() - 1; i++) {
            titles.add(((TextView) tile(activity, i).findViewById(R.id.brack_book_name)).getText().toString());
        }
        return titles;
    }

    protected static int position(SlidingMenuActivity activity, String title) {
        int position = titles(activity).indexOf(title);
        if (position < 0) {
            throw new AssertionError(title + " not on the shelf: " + titles(activity));
        }
        return position;
    }

    protected static void tap(SlidingMenuActivity activity, int position) {
        GridView grid = grid(activity);
        grid.performItemClick(tile(activity, position), position, 0);
    }

    /** Long-presses a tile and picks a row of the menu that opens. */
    protected static void menu(SlidingMenuActivity activity, String title, int row) {
        GridView grid = grid(activity);
        int position = position(activity, title);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile(activity, position), position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.dialog_list_listview);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
    }

    protected BookrackDbHelper table() {
        return BookrackDbHelper.getInstance(app());
    }

    /** One column of a book's shelf row, null when the book has no row. */
    protected String column(String bookId, String column) {
        Cursor cursor = table().query("select " + column + " from goodlook_reader_shujia where bookid = ?",
                new String[] {bookId});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Puts a book on the local shelf as the app does (sync "0": not yet sent to the account). */
    protected void addLocal(String bookId, String name, String lastChapter, int offset) {
        table().insertBook(bookId, name, "http://127.0.0.1/none.jpg", "", "作者", "0", lastChapter, offset, "无",
                bookId, "0", 1, 1, 0, "");
    }

    protected void setChangeTime(String bookId, String time) {
        table().execute("update goodlook_reader_shujia set changetime = ? where bookid = ?",
                new Object[] {time, bookId});
    }
}
