package com.cydavel.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.sync.BookmarkSync;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.ccreading.reader.utils.EmojiSpanParser;
import com.cydavel.ccreading.reader.utils.LifecycleDispatcher;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

/**
 * Base of the app's tests: one stand-in server for the whole test JVM, ApiConfig pointed at it, and each test
 * on a fresh device (Wi-Fi connected, no app folder, none of the app's singletons of an earlier test's
 * application). Gives waits that let the main looper run while the app's background threads talk to the
 * server, direct server calls for set-up and checks, a signed-in account, and what the screens show.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;
    private static final AtomicInteger PHONES = new AtomicInteger();
    private Set<Thread> earlierThreads;
    /** The account signIn() made: its phone (login name), session token and user id. */
    protected String phone, token, userId;

    @Before
    public void freshDevice() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = StandInServer.start(0);
            }
        }
        // Requests an earlier test left running end first (given 5 s), so they reach none of this test's singletons.
        earlierThreads = Collections.emptySet();
        for (long end = System.currentTimeMillis() + 5000; workersRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        earlierThreads = Thread.getAllStackTraces().keySet();
        // The singletons outlive a test's application (its database, its main looper): start without them.
        for (Class<?> type : new Class<?>[] {BookrackDbHelper.class, BookmarkSync.class, EmojiSpanParser.class,
                LifecycleDispatcher.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.<List<?>>getStaticField(LifecycleDispatcher.class, "listeners").clear();
        delete(new File(ApiConfig.ROOT_PATH));
        online();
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

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi connected (NetworkUtils reads the type name, which Robolectric's default network lacks), the server up. */
    protected static void online() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        connectivity().setActiveNetworkInfo(wifi);
        ApiConfig.setServer(server.url());
    }

    /** No network: the device reports none and the server can't be reached. */
    protected static void offline() {
        connectivity().setActiveNetworkInfo(null);
        ApiConfig.setServer("http://127.0.0.1:9");
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper and background work run for the given time. */
    protected static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the worker threads the app started in this test have ended, then once more. */
    protected void idleUntilWorkersEnd() throws Exception {
        idleUntil(() -> !workersRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a worker (a plain new Thread(...)) started since earlierThreads is still running. */
    private boolean workersRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getClass() == Thread.class
                && thread.getName().startsWith("Thread-") && !earlierThreads.contains(thread));
    }

    /** Runs the main looper's delayed messages (the screens' postDelayed closes). */
    protected static void runDelayed(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** GETs url, or POSTs the form when one is given, with the session as the app's "token" header; returns the body. */
    protected static String fetch(String url, String token, String... form) throws IOException {
        return request(url, token, form.length > 0, form);
    }

    /** POSTs a form to the stand-in server (set-up and checks only); returns the body. */
    protected static String post(String path, String token, String... form) throws IOException {
        return request(server.url() + path, token, true, form);
    }

    /** post's reply as JSON. */
    protected static JSONObject call(String path, String token, String... form) throws Exception {
        return new JSONObject(post(path, token, form));
    }

    private static String request(String url, String token, boolean post, String... form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            http.setRequestProperty("token", token);
        }
        if (post) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        return new String(readAll(http.getInputStream()), "UTF-8");
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** A phone number no account uses yet. */
    protected static String newPhone() {
        return "137" + String.format("%08d", PHONES.incrementAndGet());
    }

    /** Registers login (a phone or a mail) with password and its SMS code; returns the reply's content. */
    protected static JSONObject register(String login, String password) throws Exception {
        post("/util/sendmessapp", null, "phone", login);
        return call("/user/phoneregist", null, "sysPhone", login, "sysPassword", password,
                "captcha", server.lastSmsCode(login)).getJSONObject("content");
    }

    /** Puts the app in the signed-in state a login of this type leaves behind (session, login name, account). */
    protected static UserAccount signIn(String type, String login, String token) {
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

    /** Registers a new phone account and signs in with it as the login screen does (fields phone, token, userId). */
    protected void signIn() throws Exception {
        phone = newPhone();
        JSONObject content = register(phone, "secret1");
        token = content.getString("token");
        JSONObject user = content.getJSONObject("user");
        userId = user.getString("userId");
        UserAccount account = signIn("phone", phone, token);
        account.put("feature_user_id", userId);
        account.put("feature_nick_name", user.getString("userNickname"));
        account.put("feature_face_url", user.getString("userBigImage"));
    }

    protected static UserAccount account() {
        return AccountManager.getInstance(app()).getCurrentAccount();
    }

    /** The text of the latest toast. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a toast with this text was shown in this test. */
    protected static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    protected static void waitForToast(String text) throws Exception {
        idleUntil(() -> text.equals(toast()));
    }

    /** The next activity started from the app, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next activity started, which must be of type expected. */
    protected static Intent started(Class<? extends Activity> expected) {
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the activity the app started next, which must be of type expected. */
    protected static <T extends Activity> T open(Class<T> expected) {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of view id in the list's row at position, as the adapter draws it. */
    protected static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Drags a pull-to-refresh view up past its end (a scroll view scrolled there first), as a finger asks for more. */
    protected static void pullUp(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof PullToRefreshScrollView) {
            ScrollView scroll = ((PullToRefreshScrollView) view).getRefreshableView();
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        }
        long now = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_UP, 100}};
        for (int i = 0; i < steps.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, steps[i][0], 10, steps[i][1], 0));
        }
    }
}
