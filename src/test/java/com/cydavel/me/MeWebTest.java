/*
 * Checks the web-based account screens built on BaseWebViewActivity: daily sign-in, redeem code,
 * feedback, the general DreamWap screen, the help list and the page's file chooser. Robolectric's
 * WebView renders nothing, so the tests drive the screen's WebViewClient and WebChromeClient by
 * hand and replay its loads through fetch with the token header the screen attached. follow asks
 * the client to handle a link and then fetches what it loaded; handsOtherHostOn checks that
 * another host's link leaves this page and opens in NewWebViewActivity; request builds a
 * failed-load request for onReceivedError.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.ui.BaseWebViewActivity;
import com.cydavel.ccreader.ui.ChangeCodeActivity;
import com.cydavel.ccreader.ui.DreamWapActivity;
import com.cydavel.ccreader.ui.MyQianDaoActivity;
import com.cydavel.ccreader.ui.NewWebViewActivity;
import com.cydavel.ccreader.ui.ServiceAndAdviseWebActivity;
import com.cydavel.ccreading.reader.activity.HelpActivity;
import com.cydavel.ccreading.reader.activity.HelpDetialActivity;
import com.cydavel.ccreading.reader.activity.SettingActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import org.robolectric.shadows.ShadowDialog;
import java.util.ArrayList;
import java.util.List;

public class MeWebTest extends MeTestBase {

    /**
     * Opens the me tab, taps the entry and returns the web screen it started, typed as the caller
     * asks.
     */
    private <T extends BaseWebViewActivity> T openFromMeTab(int entry, Class<T> screen) {
        SlidingMenuActivity main = openMeTab();
        main.findViewById(entry).performClick();
        return open(screen);
    }

    private static ShadowWebView web(BaseWebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview));
    }

    /** Follows a link of the page as the WebView would: asks the screen's client, then loads what it loaded. */
    private static String follow(BaseWebViewActivity page, String link) throws Exception {
        WebView view = (WebView) page.findViewById(R.id.webview);
        // The return value is not checked; the next line proves the screen loaded the link itself.
        web(page).getWebViewClient().shouldOverrideUrlLoading(view, link);
        assertEquals(link, web(page).getLastLoadedUrl());
        // The fetch sends the token header the screen attached, so the server sees the page's
        // session.
        return fetch(link, web(page).getLastAdditionalHttpHeaders().get("token"));
    }

    private static final String OTHER = "https://other.example/page";

    /** A link to another host opens in a screen without the account bridge and the session, not in this one. */
    private static void handsOtherHostOn(BaseWebViewActivity page) {
        String loaded = web(page).getLastLoadedUrl();
        // True means the screen took the link over; the URL loaded in this page must stay as it
        // was.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webview), OTHER));
        assertEquals(loaded, web(page).getLastLoadedUrl());
        assertEquals(OTHER, started(NewWebViewActivity.class).getStringExtra("url"));
    }

    /** A failed load's request: only isForMainFrame is asked. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method call on the proxy returns mainFrame, so it only suits boolean methods such
        // as isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void dailySignInCountsOncePerDay() throws Exception {
        signIn();
        MyQianDaoActivity page = openFromMeTab(R.id.myqd_lay, MyQianDaoActivity.class);
        assertEquals(server.url() + "/user/signin", web(page).getLastLoadedUrl());
        String html = fetch(web(page).getLastLoadedUrl(), web(page).getLastAdditionalHttpHeaders().get("token"));
        // The sign link is read from the page's own markup; its &amp; entities are turned back
        // into & before it is used as a URL.
        Matcher sign = Pattern.compile("id=\"sign\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, sign.find());
        String link = server.url() + sign.group(1).replace("&amp;", "&");

        assertTrue(follow(page, link).contains("签到成功"));
        // Coins after the first sign-in are the baseline the repeat must not change.
        int coins = server.coins(phone);
        assertTrue(coins > 0);
        assertTrue(follow(page, link).contains("今天已经签到过了"));
        assertEquals(coins, server.coins(phone));
        handsOtherHostOn(page);
    }

    @Test
    public void redeemCodeWorksOnceThenTheScreenCloses() throws Exception {
        signIn();
        ChangeCodeActivity page = openFromMeTab(R.id.change_code_lay, ChangeCodeActivity.class);
        String url = web(page).getLastLoadedUrl();
        assertEquals(server.url() + "/user/exchange", url);
        // Each issued code can be redeemed once; the second use and an unknown code are both
        // refused.
        String code = server.issueRedeemCode("ticket:3");
        String session = web(page).getLastAdditionalHttpHeaders().get("token");
        assertTrue(fetch(url, session, "code", code).contains("兑换成功"));
        assertTrue(fetch(url, session, "code", code).contains("兑换码已使用"));
        assertTrue(fetch(url, session, "code", "00000000x").contains("兑换码无效"));
        handsOtherHostOn(page);

        WebView view = (WebView) page.findViewById(R.id.webview);
        // The user-center link is taken over and closes the screen, but after a delay: it is still
        // open at once and finishing within two seconds of main-looper time.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/bookapp/APP_OPENUSERCENTER"));
        assertFalse(page.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackPageOpensSignedInAndTheServerKeepsWhatItTakes() throws Exception {
        signIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.service_advice_lay).performClick();
        ServiceAndAdviseWebActivity page = open(ServiceAndAdviseWebActivity.class);
        assertEquals("意见反馈", text(page, R.id.header_title));
        assertEquals(server.url() + "/user/feedback", web(page).getLastLoadedUrl());
        fetch(web(page).getLastLoadedUrl(), web(page).getLastAdditionalHttpHeaders().get("token"),
                "content", "字体再大一点", "contact", phone);
        // The server keeps feedback as user id, content and contact in this form.
        assertTrue(server.feedback().contains(userId + ": 字体再大一点 (" + phone + ")"));
    }

    @Test
    public void webScreenNavigatesShowsErrorsAndHandsOtherSchemesOn() throws Exception {
        String first = server.url() + "/all";
        // Built directly with url and token extras; the token must ride along as a header on the
        // first load and on same-host navigation.
        DreamWapActivity page = Robolectric.buildActivity(DreamWapActivity.class,
                new Intent().putExtra("url", first).putExtra("token", "t1")).setup().get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        WebViewClient client = web(page).getWebViewClient();
        assertEquals(first, web(page).getLastLoadedUrl());
        assertEquals("t1", web(page).getLastAdditionalHttpHeaders().get("token"));
        // With no history yet the back button starts disabled.
        assertFalse(page.findViewById(R.id.webview_backward_iv).isEnabled());

        String second = server.url() + "/boy";
        assertTrue(client.shouldOverrideUrlLoading(view, second));
        assertEquals(second, web(page).getLastLoadedUrl());
        assertEquals("t1", web(page).getLastAdditionalHttpHeaders().get("token"));
        // Another host's page is left to the WebView, which loads it without the headers.
        assertFalse(client.shouldOverrideUrlLoading(view, OTHER));
        assertEquals(second, web(page).getLastLoadedUrl());
        // History entries are pushed by hand and doUpdateVisitedHistory is called as the WebView
        // would, so the screen recomputes its back and forward buttons.
        web(page).pushEntryToHistory(first);
        web(page).pushEntryToHistory(second);
        client.doUpdateVisitedHistory(view, second, false);
        assertTrue(page.findViewById(R.id.webview_backward_iv).isEnabled());
        page.findViewById(R.id.webview_backward_iv).performClick();
        assertEquals(1, web(page).getGoBackInvocations());
        client.doUpdateVisitedHistory(view, first, false);
        assertTrue(page.findViewById(R.id.webview_forward_iv).isEnabled());
        page.findViewById(R.id.webview_forward_iv).performClick();
        assertEquals(1, web(page).getGoForwardInvocations());
        // Refresh is the first reload, so the reload tap on the error layout below makes two.
        page.findViewById(R.id.webview_refresh_iv).performClick();

        // An error on a subresource must not show the error layout; only a main-frame error does.
        client.onReceivedError(view, request(false), null);
        assertEquals(View.GONE, page.findViewById(R.id.network_error_lay).getVisibility());
        client.onReceivedError(view, request(true), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.network_error_lay).getVisibility());
        client.onPageFinished(view, second);
        // Finishing while in the error state keeps the layout up; only a finish after the reload
        // tap hides it.
        assertEquals(View.VISIBLE, page.findViewById(R.id.network_error_lay).getVisibility());
        page.findViewById(R.id.reload_tv).performClick();
        assertEquals(2, web(page).getReloadInvocations());
        client.onPageFinished(view, second);
        assertEquals(View.GONE, page.findViewById(R.id.network_error_lay).getVisibility());

        // No app handles weixin here, so the client leaves the link to the WebView and shows the
        // install hint.
        assertFalse(client.shouldOverrideUrlLoading(view, "weixin://dl/chat"));
        assertEquals("如果加载不正常，请安装相应的应用后再重试！", toast());
        Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.eg.android.AlipayGphone";
        app.activityInfo.name = "AlipayEntry";
        // Registering a resolver for the alipays intent makes it resolvable, so the client starts
        // it and returns true.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(alipay, app);
        assertTrue(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));
        assertEquals(alipay.getData(), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void helpTopicsOpenTheirDetails() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView topics = (ListView) help.findViewById(R.id.help_list);
        assertEquals(5, topics.getAdapter().getCount());
        // Position 3 is the redeem-code topic, the fourth of five.
        topics.performItemClick(null, 3, 3);
        HelpDetialActivity detail = open(HelpDetialActivity.class);
        assertEquals("帮助中心", text(detail, R.id.header_title));
        assertEquals("兑换码怎么使用？", text(detail, R.id.subtitle));
        ListView content = (ListView) detail.findViewById(R.id.listview);
        // Two rows, with the answer text at row 1.
        assertEquals(2, content.getAdapter().getCount());
        assertEquals("每个兑换码只能使用一次。", rowText(content, 1, R.id.child_tv));
        detail.findViewById(R.id.header_back).performClick();
        // The header back button closes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pageFileInputTakesAGalleryPictureCropped() throws Exception {
        DreamWapActivity page = Robolectric.buildActivity(DreamWapActivity.class,
                new Intent().putExtra("url", server.url() + "/user/feedback")).setup().get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        final List<Uri[]> chosen = new ArrayList<Uri[]>();
        // Each callback answer is appended to chosen, so null answers can be checked too.
        ValueCallback<Uri[]> callback = chosen::add;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // True means the screen owns the callback and must answer it.
        assertTrue(chrome.onShowFileChooser(view, callback, null));
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_chooser_galary_tv).performClick();
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://photos/7");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(page).getNextStartedActivity();
        // The gallery result is not answered yet; it is passed on to a crop of that picture.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());
        assertTrue(chosen.isEmpty());
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
        // The answer is the crop's output Uri, not the picked picture.
        assertEquals(crop.getParcelableExtra("output"), chosen.remove(0)[0]);

        // A cancelled crop answers nothing.
        chrome.onShowFileChooser(view, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_chooser_galary_tv).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled crop answers null.
        assertNull(chosen.remove(0));

        // Closing the chooser answers nothing.
        chrome.onShowFileChooser(view, callback, null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The two earlier remove calls emptied the list, so index 0 holds this answer.
        assertNull(chosen.get(0));
    }
}
