package com.cydavel.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** What the "me" tests share: a fresh signed-in account, raw calls to the server, reading screens. */
abstract class MeTestBase extends AppTestBase {
    private static int accounts;
    protected String phone;
    protected String token;
    protected String userId;

    /** Registers a new phone account and signs in as the login screen does (session, account features). */
    protected void signInNewAccount() throws Exception {
        phone = "139" + String.format("%08d", (System.nanoTime() / 1000 + accounts++) % 100000000);
        call("/util/sendmessapp", null, "phone", phone);
        JSONObject content = new JSONObject(call("/user/phoneregist", null, "sysPhone", phone,
                "sysPassword", "secret1", "captcha", server.lastSmsCode(phone))).getJSONObject("content");
        token = content.getString("token");
        userId = content.getJSONObject("user").getString("userId");
        Context app = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.getInstance(app);
        UserAccount account = manager.createAccount("phone");
        account.setFeature("feature_open_uid", phone);
        account.setFeature("feature_user_id", userId);
        account.setFeature("feature_nick_name", content.getJSONObject("user").getString("userNickname"));
        account.setFeature("feature_face_url", content.getJSONObject("user").getString("userBigImage"));
        manager.saveAccount(account);
        PrefsHelper prefs = new PrefsHelper(app);
        prefs.putString("token", token);
        prefs.putString("login_phonenum", phone);
    }

    /** The main screen with its "me" tab shown. */
    protected static SlidingMenuActivity openMeTab() {
        SlidingMenuActivity main = Robolectric.buildActivity(SlidingMenuActivity.class).setup().get();
        main.findViewById(R.id.main_tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    protected static UserAccount account() {
        return AccountManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
    }

    /** POSTs a form to the stand-in server (with the session as the app's "token" header); returns the body. */
    protected static String call(String path, String token, String... form) throws IOException {
        return fetch(ApiConfig.baseUrl + path, token, form);
    }

    /** What a WebView does for a page: GET, or POST when a form is given, with the given token header. */
    protected static String fetch(String url, String token, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        return new String(readAll(connection.getInputStream()), "UTF-8");
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Builds the activity another one started (the next one on the application's queue). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** The text of view id in the list's row at position, as the adapter draws it. */
    protected static String rowText(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
