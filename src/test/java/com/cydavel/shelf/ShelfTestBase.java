package com.cydavel.shelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.sync.BookmarkSync;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.test.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** What the shelf tests share: a fresh app state, server accounts, the shelf screen and its table. */
abstract class ShelfTestBase extends AppTestBase {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 9000));
    protected Context app;
    protected PrefsHelper prefs;
    protected String phone;
    protected String token;
    private NetworkInfo network;

    /** The app's singletons outlive a test's application (and its database): start each test without them. */
    @Before
    public void freshApp() throws Exception {
        for (Class<?> type : new Class<?>[] {BookrackDbHelper.class, BookmarkSync.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefsHelper(app);
    }

    /** Registers a new phone account on the server and keeps its session as a login does. */
    protected void signIn() throws Exception {
        phone = "1370000" + String.format("%04d", NEXT.incrementAndGet() % 10000);
        call("/util/sendmessapp", null, "phone", phone);
        token = call("/user/phoneregist", null, "sysPhone", phone, "sysPassword", "secret1",
                "captcha", server.lastSmsCode(phone)).getJSONObject("content").getString("token");
        prefs.putString("token", token);
        prefs.putString("login_phonenum", phone);
    }

    /** Calls the stand-in server directly (set-up and checks only). */
    protected static JSONObject call(String path, String token, String... form) throws Exception {
        return new JSONObject(post(path, token, form));
    }

    protected static String post(String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setDoOutput(true);
        if (token != null) {
            http.setRequestProperty("token", token);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
        }
        return reply.toString("UTF-8");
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

    /** No network: the device reports none and the server can't be reached. */
    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ApiConfig.setServer("http://127.0.0.1:9");
    }

    protected void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        ApiConfig.setServer(server.url());
    }

    /** Launches the main screen (the shelf is its first tab) and waits until the shelf shows count tiles. */
    protected ActivityController<SlidingMenuActivity> openShelf(final int count) throws Exception {
        final ActivityController<SlidingMenuActivity> controller =
                Robolectric.buildActivity(SlidingMenuActivity.class).setup();
        idleUntil(() -> grid(controller.get()).getAdapter() != null
                && grid(controller.get()).getAdapter().getCount() == count);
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
        return BookrackDbHelper.getInstance(app);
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

    /** Pulls a pull-to-refresh list up past its end, as a finger does. */
    protected static void pullUp(View list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 100, 0));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity the app asked to start last, or null. */
    protected Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
