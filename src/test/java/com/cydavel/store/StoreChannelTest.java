/*
 * Checks the store tab of the main screen, whose NoScrollViewPager holds three WebViewFragment
 * channel pages, through Robolectric's ShadowWebView: which URL and headers each page loaded and
 * what its WebViewClient does with a link. Each test opens the store with a token through
 * openStore and keeps the activity in main, which pageView and page read, so those helpers work
 * only after that call. Links are handled by calling shouldOverrideUrlLoading directly with URLs
 * found in the test server's HTML, and started takes the next intent the activity launched.
 */
package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.ui.NewWebViewActivity;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.fragment.WebViewFragment;
import com.cydavel.ccreading.reader.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The store tab's three channel pages and what their links open. */
public class StoreChannelTest extends StoreTestBase {
    /**
     * Set at the start of each test; pageView dereferences it, so it must be assigned before any
     * page lookup.
     */
    private SlidingMenuActivity main;

    /** The channel page at position of the store's pager. */
    private View pageView(int position) {
        // Asks the pager's adapter for the fragment at position and returns its root view; the
        // instanceof assertion fails the test at once if a channel is not a web page.
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.viewpager_home);
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        assertTrue(fragment instanceof WebViewFragment);
        return fragment.getView();
    }

    private WebView page(int position) {
        return (WebView) pageView(position).findViewById(R.id.webview_content);
    }

    /**
     * Gives access to the last loaded URL, its extra headers and the installed client, none of
     * which WebView itself exposes.
     */
    private static ShadowWebView web(WebView view) {
        return shadowOf(view);
    }

    @Test
    public void channelsLoadTheirPagesAndABookLinkOpensItsDetails() throws Exception {
        main = openStore("tok-channel");
        // Page 0 loads on open, sending the session token and a version header with the request.
        assertEquals(server.url() + "/all", web(page(0)).getLastLoadedUrl());
        assertEquals("tok-channel", web(page(0)).getLastAdditionalHttpHeaders().get("token"));
        assertEquals("1.0", web(page(0)).getLastAdditionalHttpHeaders().get("version"));
        // A page not yet shown has loaded nothing; a tab shows and loads it.
        assertNull(web(page(1)).getLastLoadedUrl());
        // The tab click switches the pager to page 1, and idling the main looper runs the posted
        // page change and load before the assertions.
        main.findViewById(R.id.boy_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.viewpager_home);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(server.url() + "/boy", web(page(1)).getLastLoadedUrl());
        main.findViewById(R.id.girl_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url() + "/girl", web(page(2)).getLastLoadedUrl());
        // The third channel's radio button is hidden, so the store shows only the three pages
        // checked here.
        assertEquals(View.GONE, main.findViewById(R.id.publish_rb).getVisibility());

        // The girls' page lists a book; its link opens that book's details.
        String html = fetch(web(page(2)).getLastLoadedUrl(), null);
        // Group 1 is the link path and group 2 its numeric id: href="/book/book?id=1003" gives
        // "/book/book?id=1003" and "1003".
        Matcher book = Pattern.compile("href=\"(/book/book\\?id=(\\d+))\"").matcher(html);
        assertTrue(html, book.find());
        WebViewClient client = web(page(2)).getWebViewClient();
        // True means the client handles the link itself rather than letting the WebView load it,
        // starting BookInfoActivity with the id as sybookid.
        assertTrue(client.shouldOverrideUrlLoading(page(2), server.url() + book.group(1)));
        assertEquals(book.group(2), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }

    @Test
    public void loginAndRegisterLinksOpenTheirScreensAndALoginReloadsThePage() throws Exception {
        // An empty token opens the store signed out, which is when the page carries login and
        // register links.
        main = openStore("");
        WebView view = page(0);
        WebViewClient client = web(view).getWebViewClient();
        // The page is fetched straight from the test server to confirm that it holds both links
        // the client must catch.
        String html = fetch(server.url() + "/all", null);
        assertTrue(html.contains("href=\"/APP_OPENUSERLOGIN\"") && html.contains("href=\"/APP_OPENREGISTER\""));

        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/APP_OPENREGISTER"));
        started(RegisterActivity.class);
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/APP_OPENUSERLOGIN"));
        Intent login = started(LoginActivity.class);

        // Signed in: the page loads again with the new session; a register link is refused.
        new PrefsHelper(main).putString("token", "tok-new");
        // Delivers RESULT_OK for the login intent; the page reload it triggers sends the token
        // found in prefs, so the token is stored before the result arrives.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(server.url() + "/all", web(view).getLastLoadedUrl());
        assertEquals("tok-new", web(view).getLastAdditionalHttpHeaders().get("token"));
        // Once signed in, the register link is still consumed, but it only shows a toast;
        // nextStarted returning null shows that no screen opened.
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/APP_OPENREGISTER"));
        assertEquals("您已经登录，无需再注册", toast());
        assertNull(nextStarted());
    }

    @Test
    public void otherLinksOpenAWebScreenWithTheSessionOnlyForTheStoresSite() throws Exception {
        main = openStore("tok-links");
        WebView view = page(0);
        WebViewClient client = web(view).getWebViewClient();

        // A link on the store's own server opens NewWebViewActivity with the token, while one on
        // another host gets an empty token.
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/book/searchpop"));
        Intent own = started(NewWebViewActivity.class);
        assertEquals(server.url() + "/book/searchpop", own.getStringExtra("url"));
        assertEquals("tok-links", own.getStringExtra("token"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.org/news"));
        assertEquals("", started(NewWebViewActivity.class).getStringExtra("token"));

        // /vip/vip is routed to UserInfoActivity instead of the web screen, still with the token.
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/vip/vip"));
        assertEquals("tok-links", started(UserInfoActivity.class).getStringExtra("token"));
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndATapLoadsAgain() throws Exception {
        main = openStore("tok-error");
        WebView view = page(0);
        WebViewClient client = web(view).getWebViewClient();
        View loading = pageView(0).findViewById(R.id.home_webview_loading_view);
        String url = server.url() + "/all";

        // Calls the client's error callback as a failed host lookup would; the web view hides and
        // the loading view takes its place.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Requires the last load after the error to differ from the failed URL, so the later
        // equality can only come from a fresh load.
        assertFalse(url.equals(web(view).getLastLoadedUrl()));

        // The tap loads the page again; this time it loads.
        web(view).performSuccessfulPageLoadClientCallbacks();
        loading.performClick();
        // The reload runs from the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, web(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }
}
