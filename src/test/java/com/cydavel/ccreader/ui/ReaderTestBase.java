package com.cydavel.ccreader.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.widgets.BookReaderView;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * What the reader tests share: a connected network, an empty book folder, signing in a new account,
 * opening the reader as the launchers do, and touching and drawing its page. Pages are laid out with
 * real fonts (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ReaderTestBase extends AppTestBase {
    private static int accounts;
    protected String phone;
    protected ActivityController<BookReaderActivity> controller;

    @Before
    public void prepareDevice() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        delete(new File(ApiConfig.BOOK_DIR));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Registers a new phone account and signs in as the login screen leaves it (session, account). */
    protected void signIn() throws Exception {
        phone = "137" + String.format("%08d", (System.nanoTime() / 1000 + accounts++) % 100000000);
        call("/util/sendmessapp", null, "phone", phone);
        JSONObject content = new JSONObject(call("/user/phoneregist", null, "sysPhone", phone,
                "sysPassword", "secret1", "captcha", server.lastSmsCode(phone))).getJSONObject("content");
        Context app = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.getInstance(app);
        UserAccount account = manager.createAccount("phone");
        account.setFeature("feature_open_uid", phone);
        manager.saveAccount(account);
        PrefsHelper prefs = new PrefsHelper(app);
        prefs.putString("token", content.getString("token"));
        prefs.putString("login_phonenum", phone);
    }

    /** POSTs a form to the stand-in server with a session token; returns the body. */
    protected static String call(String path, String token, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.baseUrl + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Starts the reader the way the launchers do and builds the screen it asked for. */
    protected BookReaderActivity open(String bookId, String chapterId, int position, boolean fromChapter,
                                      boolean showCatalog) {
        Context app = RuntimeEnvironment.getApplication();
        BookInfo info = new BookInfo();
        info.name = bookId;
        info.apkName = "书" + bookId;
        info.unZipPath = "作者";
        BaseReaderActivity.startReader(app, info, chapterId, position, fromChapter, showCatalog, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(BookReaderActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens a book at a chapter and waits for its first page. */
    protected BookReaderActivity openAt(String bookId, String chapterId) throws Exception {
        final BookReaderActivity reader = open(bookId, chapterId, 1, true, false);
        waitForChapter(reader, Integer.parseInt(chapterId) - 1);
        return reader;
    }

    /** Waits until the chapter is read and its pages are laid out. */
    protected static void waitForChapter(final BookReaderActivity reader, final int chapterIndex) throws Exception {
        idleUntil(() -> reader.loaded && reader.getChapterIndex() == chapterIndex);
        idleFor(300);
    }

    protected static BookReaderView readerView(Activity reader) {
        return (BookReaderView) ((ViewGroup) reader.findViewById(R.id.reader_content_lay)).getChildAt(0);
    }

    /** A tap on the page at a fraction of its width and height. */
    protected static void tap(Activity reader, float xFraction, float yFraction) {
        View view = readerView(reader);
        tapAt(reader, view.getWidth() * xFraction, view.getHeight() * yFraction);
    }

    protected static void tapAt(Activity reader, float x, float y) {
        View view = readerView(reader);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the page as the screen would. */
    protected static void draw(Activity reader) {
        View view = readerView(reader);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    protected static File bookFile(String bookId, String name) {
        return new File(ApiConfig.BOOK_DIR + "/" + bookId + "/" + name);
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static boolean dialogShowing(String text) {
        AlertDialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }
}
