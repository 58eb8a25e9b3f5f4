/*
 * Checks the shelf's sign-in bar. After the reader signs in and posts a daily sign-in, the bar
 * shows the day count and today's coins from /user/signinData and opens the sign-in page with the
 * token; signed out, it stays blank and a tap asks for login.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.ui.MyQianDaoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The sign-in bar on the shelf: days signed and today's coins, for a signed-in reader. */
public class ShelfSignInTest extends ShelfTestBase {

    @Test
    public void barShowsDaysAndTodaysCoinsAndOpensSignIn() throws Exception {
        signIn();
        // Posting the daily sign-in first makes the total one day, which the bar then shows.
        post("/user/signin", token, "sign", "1");
        JSONObject data = call("/user/signinData", token).getJSONObject("content");
        assertEquals("1", data.getString("totalDay"));
        SlidingMenuActivity shelf = openShelf(4).get();
        idleUntil(() -> text(shelf, R.id.qd_days).equals("1天"));
        // The coin text is built from the server's todayXnb value, not a fixed number.
        assertEquals("签到+" + data.getString("todayXnb") + "币", text(shelf, R.id.qd_ext_info));
        shelf.findViewById(R.id.qiandaobar_lay).performClick();
        Intent page = started(MyQianDaoActivity.class);
        assertEquals(token, page.getStringExtra("token"));
    }

    @Test
    public void signedOutBarStaysEmptyAndAsksForLogin() throws Exception {
        SlidingMenuActivity shelf = openShelf(4).get();
        // Waits 300 ms so that any late load would have filled the bar; it stays empty.
        idleFor(300);
        assertEquals("", text(shelf, R.id.qd_days));
        shelf.findViewById(R.id.qiandaobar_lay).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(shelf).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
