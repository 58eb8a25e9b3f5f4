package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ScrollView;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.test.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** What the store tests share: raw calls to the server, the started screens, list contents, a pull. */
abstract class StoreTestBase extends AppTestBase {

    /** GETs url, or POSTs the form when one is given; returns the body. */
    static String fetch(String url, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    /** The book ids of a server list reply (content.result[].bookId), in its order. */
    static List<String> serverIds(String path, String... form) throws Exception {
        JSONArray result = new JSONObject(fetch(ApiConfig.baseUrl + path, form)).getJSONObject("content")
                .getJSONArray("result");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < result.length(); i++) {
            ids.add("" + result.getJSONObject(i).getLong("bookId"));
        }
        return ids;
    }

    /** The book ids a list shows, in its order. */
    static List<String> shownIds(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((BookInfo) list.getAdapter().getItem(i)).getBookId());
        }
        return ids;
    }

    /** The next activity started, which must be of type expected. */
    static Intent started(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("expected " + expected.getSimpleName() + " to be started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Scrolls the view to its end and drags upwards past it, as a finger does to load the next page. */
    static void pullUp(PullToRefreshScrollView view) {
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = view.getRefreshableView();
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        long now = SystemClock.uptimeMillis();
        float x = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, 100, 0));
    }
}
