package com.cydavel.bookinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/** What the book details / comment tests share: a signed-in reader, the details screen, raw server calls. */
abstract class BookInfoTestBase extends AppTestBase {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 9000));
    protected String phone;
    protected String token;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a fresh phone account on the server and leaves the app signed in as a login does. */
    protected void signIn() throws Exception {
        phone = "1370000" + String.format("%04d", NEXT.incrementAndGet() % 10000);
        call("/util/sendmessapp", null, "phone", phone);
        token = call("/user/phoneregist", null, "sysPhone", phone, "sysPassword", "secret1",
                "captcha", server.lastSmsCode(phone)).getJSONObject("content").getString("token");
        PrefsHelper prefs = new PrefsHelper(app());
        prefs.putString("token", token);
        prefs.putString("login_phonenum", phone);
        AccountManager manager = AccountManager.getInstance(app());
        UserAccount account = manager.createAccount("phone");
        account.put("feature_open_uid", phone);
        manager.saveAccount(account);
    }

    /** Calls the stand-in server directly (set-up and checks only). */
    static JSONObject call(String path, String token, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setDoOutput(true);
        if (token != null) {
            http.setRequestProperty("token", token);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** The book's details as the server has them now. */
    static JSONObject details(String bookId, String token) throws Exception {
        return call("/book/book", token, "id", bookId).getJSONObject("content");
    }

    /** Opens the details screen of bookId and waits until the book is shown. */
    static ActivityController<BookInfoActivity> openBook(String bookId) throws Exception {
        Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("sybookid", bookId);
        ActivityController<BookInfoActivity> controller = Robolectric.buildActivity(BookInfoActivity.class, intent).setup();
        TextView name = (TextView) controller.get().findViewById(com.cydavel.ccreader.R.id.info_book_name);
        idleUntil(() -> name.getText().length() > 0);
        return controller;
    }

    /** Opens the details screen of bookId without waiting for it. */
    static BookInfoActivity openBookUnloaded(String bookId) {
        Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("sybookid", bookId);
        return Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
    }

    /** Every text shown under view, joined. */
    static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(allText(group.getChildAt(i))).append('|');
            }
        }
        return all.toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog shown last, once it is showing and holds the view viewId. */
    static Dialog waitForDialog(int viewId) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The next activity started from the app, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
