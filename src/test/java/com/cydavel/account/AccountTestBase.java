package com.cydavel.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Set-up shared by the account tests: fresh server accounts and a signed-in app state. */
abstract class AccountTestBase extends AppTestBase {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 9000));

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone number no account uses yet. */
    static String newPhone() {
        return "1390000" + String.format("%04d", NEXT.incrementAndGet() % 10000);
    }

    /** Calls the stand-in server directly (test set-up and checks only). */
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
        OutputStream out = http.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Registers login/password on the server; returns the session token. */
    static String register(String login, String password) throws Exception {
        call("/util/sendmessapp", null, "phone", login);
        JSONObject reply = call("/user/phoneregist", null, "sysPhone", login, "sysPassword", password,
                "captcha", server.lastSmsCode(login));
        return reply.getJSONObject("content").getString("token");
    }

    /** Puts the app in the signed-in state a login leaves behind. */
    static UserAccount signIn(String type, String login, String token) {
        new PrefsHelper(app()).putString("token", token);
        new PrefsHelper(app()).putString("login_phonenum", login);
        AccountManager manager = AccountManager.getInstance(app());
        UserAccount account = manager.createAccount(type);
        account.put("feature_open_uid", login);
        account.put("feature_nick_name", "书友" + login.substring(login.length() - 4));
        account.put("feature_face_url", "");
        account.put("feature_email", "");
        if (login.startsWith("1")) {
            account.put("feature_phone_num", login);
        }
        manager.saveAccount(account);
        return account;
    }

    static String token() {
        return new PrefsHelper(app()).getString("token", "");
    }

    static UserAccount account() {
        return AccountManager.getInstance(app()).getCurrentAccount();
    }

    static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    /** Runs the main looper's delayed messages (the screens' postDelayed closes). */
    static void runDelayed(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
