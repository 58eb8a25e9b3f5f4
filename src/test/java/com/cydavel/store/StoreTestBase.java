package com.cydavel.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.test.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** What the store tests share: the book ids of a server list and of a shown list. */
abstract class StoreTestBase extends AppTestBase {

    /** Opens the main screen's store tab with this session token (none: ""); nothing started yet. */
    static SlidingMenuActivity openStore(String token) {
        new PrefsHelper(app()).putString("token", token);
        SlidingMenuActivity main = Robolectric.buildActivity(SlidingMenuActivity.class).setup().get();
        main.findViewById(R.id.main_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** The book ids of a server list reply (content.result[].bookId), in its order. */
    static List<String> serverIds(String path, String... form) throws Exception {
        JSONArray result = new JSONObject(fetch(server.url() + path, null, form)).getJSONObject("content")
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
}
