/*
 * Checks buying VIP with coins, both through the native VIP screen and through the web store page,
 * and that the outcome reaches the server and the me tab. buyVip opens VipActivity, picks a term,
 * taps buy, then waits for the toast that carries the server's answer. Prices follow from the
 * numbers used: three months cost 3000 coins, and one month is refused at 999 but succeeds at 1500
 * leaving 500, so it costs 1000. The last test covers the store page's register link, which keeps
 * the page open and afterwards opens the /all page.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.activity.VipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.cydavel.ccreader.ui.NewWebViewActivity;
import com.cydavel.ccreader.ui.VIPbuyActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MeVipTest extends MeTestBase {

    private VipActivity buyVip(int termButton) throws Exception {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        vip.findViewById(termButton).performClick();
        vip.findViewById(R.id.vip_buy_tv).performClick();
        // The toast is the sign that the purchase request has finished, so any toast ends the
        // wait.
        idleUntil(() -> toast() != null);
        return vip;
    }

    @Test
    public void vipBoughtWithEnoughCoinsIsDebitedAndShownOnTheMeTab() throws Exception {
        signIn();
        server.credit(phone, 3500);
        VipActivity vip = buyVip(R.id.vip_3_month_rb);
        assertEquals("3000枚", text(vip, R.id.money_consumption_tv));
        assertEquals("VIP购买成功！", toast());
        // 3500 minus 3000 leaves 500.
        assertEquals(500, server.coins(phone));

        final SlidingMenuActivity main = openMeTab();
        // Waits for the tab to show the 90 days of the three-month term before checking the rest.
        idleUntil(() -> text(main, R.id.vip_tv).contains("90"));
        assertEquals("VIP到期：还剩90天", text(main, R.id.vip_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_iv).getVisibility());
        assertEquals("500", text(main, R.id.lexiangbi_num_tv));
        assertEquals(1, account().getInt("feature_vip_level"));
    }

    @Test
    public void vipWithTooFewCoinsIsRefusedWithTheServersReason() throws Exception {
        signIn();
        server.credit(phone, 999);
        buyVip(R.id.vip_1_month_rb);
        assertEquals("余额不足，请先充值", toast());
        // A refusal must not take any coins.
        assertEquals(999, server.coins(phone));
        shadowOf(Looper.getMainLooper()).idle();
        // The session still answers with success after the refusal.
        assertTrue(post("/user/userinfo", token).contains("\"success\":\"000\""));
    }

    @Test
    public void vipPageOpenedAfterLoginBuysWithTheCoinsAndRefusesTooFew() throws Exception {
        SlidingMenuActivity main = openMeTab();
        main.findViewById(R.id.vip_tv).performClick();
        // Signed out, tapping the VIP line goes to login for a result.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("LoginActivity", startedScreen());
        signIn();
        server.credit(phone, 1500);
        // signIn and credit happen before the OK result, so the page opened next belongs to a
        // signed-in user with 1500 coins.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        VIPbuyActivity page = open(VIPbuyActivity.class);
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        String url = web.getLastLoadedUrl();
        assertEquals(server.url() + "/vip/vip", url);
        // The page's form, posted with the session the screen loaded it with.
        String session = web.getLastAdditionalHttpHeaders().get("token");
        // 1500 minus 1000 for one month leaves 500; a second month is then refused and the balance
        // stays.
        assertTrue(fetch(url, session, "num", "1").contains("VIP购买成功"));
        assertEquals(500, server.coins(phone));
        assertTrue(fetch(url, session, "num", "1").contains("余额不足"));
        assertEquals(500, server.coins(phone));
        // One month bought shows as endtime 30.
        assertTrue(post("/user/userinfo", token).contains("\"endtime\":\"30\""));
    }

    @Test
    public void registeringFromTheVipPageOpensTheStorePageAfterwards() throws Exception {
        VIPbuyActivity page = Robolectric.buildActivity(VIPbuyActivity.class,
                new Intent().putExtra("url", server.url() + "/vip/vip")).setup().get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        // True means the screen handles the register link itself by starting RegisterActivity
        // instead of loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/APP_OPENREGISTER"));
        assertFalse(page.isFinishing());
        // An OK result from registration makes the page open the /all page in NewWebViewActivity.
        shadowOf(page).receiveResult(started(RegisterActivity.class), Activity.RESULT_OK, null);
        assertEquals(server.url() + "/all", started(NewWebViewActivity.class).getStringExtra("url"));
    }
}
