/*
 * Drives recharge from the me tab. The test opens the recharge web page with the account token,
 * intercepts a pay link in its WebViewClient and lets the app run the payment until it shows a
 * failure toast and finishes. The Alipay and WeChat links end unpaid and leave the balance as it
 * was, with the order listed as unpaid in the recharge records. WXPayEntryActivity is also
 * checked: answers for a cancel and for a failure each show a toast, and a failure closes the open
 * recharge page.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreader.wxapi.WXPayEntryActivity;
import com.cydavel.ccreading.reader.activity.CongZhiRecordActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class MePaymentTest extends MeTestBase {

    /** Opens the recharge page from the me tab and taps one of its pay links; returns once the app answered. */
    private UserInfoActivity payThroughRechargePage(String payLink) throws Exception {
        // openMeTab and the test server come from MeTestBase.
        SlidingMenuActivity main = openMeTab();
        main.findViewById(R.id.recharge_lay).performClick();
        Intent intent = nextStarted();
        // The recharge page is built from the intent the me tab started, so it receives the same
        // url and token extras.
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        UserInfoActivity page = controller.get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        // The page is loaded with the account token sent in a "token" header.
        assertEquals(token, shadowOf(webView).getLastAdditionalHttpHeaders().get("token"));
        // The recharge page served to that token contains the pay link's path and first parameter,
        // up to the first '&'.
        assertTrue(fetch(intent.getStringExtra("url"), token).contains(payLink.substring(0, payLink.indexOf('&'))));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The WebViewClient takes over the pay link (returning true), and the app runs the payment
        // until it fails.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + payLink));
        waitForToast("支付失败");
        assertTrue(page.isFinishing());
        controller.destroy();
        return page;
    }

    @Test
    public void alipayRechargeEndsUnpaidAndLeavesTheBalance() throws Exception {
        signIn();
        server.credit(phone, 100);
        // The link asks for 6 yuan of coins, through pay way 5.
        payThroughRechargePage("/user/alipayrecharge?money=6&payWay=5&tokenData=" + token);
        assertEquals(100, server.coins(phone));

        CongZhiRecordActivity records = Robolectric.buildActivity(CongZhiRecordActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) records.findViewById(R.id.xiaofeirecord_usage_list);
        // Row 0 is the new unpaid order and row 1 is the earlier credit of 100 coins.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // 6 yuan is listed as 600 coins and as 6.00 yuan.
        assertEquals("600虫币", rowText(list, 0, R.id.tv_xiaofeirecord_productname));
        assertEquals("支付宝 未支付", rowText(list, 0, R.id.tv_xiaofeirecord_type));
        assertEquals("6.00元", rowText(list, 0, R.id.tv_xiaofeirecord_lxbnum));
        assertEquals("test 已到账", rowText(list, 1, R.id.tv_xiaofeirecord_type));
    }

    @Test
    public void wechatRechargeEndsUnpaidWhenWechatCannotBeReached() throws Exception {
        signIn();
        payThroughRechargePage("/user/wechatrecharge?money=1&payWay=2&tokenData=" + token);
        assertEquals(0, server.coins(phone));
        // The server keeps the WeChat order in the records with state "0".
        assertTrue(post("/user/rechargerecord", token, "pageNum", "1", "pageSize", "10").contains("\"state\":\"0\""));
    }

    @Test
    public void wechatPayAnswersOfCancelAndFailureReachTheRechargePage() throws Exception {
        signIn();
        // An open recharge page is needed so that a WeChat failure has a page to close.
        ActivityController<UserInfoActivity> page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("url", server.url() + "/user/recharge").putExtra("token", token)).setup();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp answer = new PayResp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel answer shows a "payment cancelled" toast and finishes the entry activity.
        entry.onResp(answer);
        assertEquals("支付取消", toast());
        assertTrue(entry.isFinishing());
        answer.errCode = BaseResp.ErrCode.ERR_COMM;
        // A communication error, sent to a fresh entry activity, shows "payment failed" and also
        // finishes the recharge page.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(answer);
        assertEquals("支付失败", toast());
        assertTrue(page.get().isFinishing());
        page.destroy();
    }
}
