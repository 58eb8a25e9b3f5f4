/*
 * Drives the search screen and NewWebViewActivity, both WebView screens, by building them from the
 * intents the app would send and inspecting their ShadowWebView. The search intent is captured
 * from the store's search button, so the URL and token it carries are those openStore set up.
 * Links go to the WebViewClient's shouldOverrideUrlLoading, and page contents are checked by
 * fetching the same URLs from the test server.
 */
package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.ui.NewWebViewActivity;
import com.cydavel.ccreader.ui.SearchBookActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The store's search screen, and the web screen other store links open. */
public class StoreSearchTest extends StoreTestBase {

    @Test
    public void searchFindsTheMatchingBooksAndAResultOpensItsDetails() throws Exception {
        SlidingMenuActivity main = openStore("tok-search");
        main.findViewById(R.id.search_button).performClick();
        // The captured intent is built into a real activity, so the screen starts with exactly the
        // extras the store sent.
        Intent intent = started(SearchBookActivity.class);
        SearchBookActivity search = Robolectric.buildActivity(SearchBookActivity.class, intent).setup().get();
        WebView view = (WebView) search.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        assertEquals(server.url() + "/book/searchpop", web.getLastLoadedUrl());
        assertEquals("tok-search", web.getLastAdditionalHttpHeaders().get("token"));
        assertEquals("搜索", text(search, R.id.header_title));
        // The search screen hides the web control bar that other web screens may show.
        assertEquals(View.GONE, search.findViewById(R.id.webview_control_lay).getVisibility());

        // The page's form asks for an author's books: they load in place, with the session.
        String query = server.url() + "/book/searchpop?q=" + URLEncoder.encode("陆行舟", "UTF-8");
        WebViewClient client = web.getWebViewClient();
        // A search URL is loaded in place rather than opening a new screen, again with the token
        // header; the return value is not asserted.
        client.shouldOverrideUrlLoading(view, query);
        assertEquals(query, web.getLastLoadedUrl());
        assertEquals("tok-search", web.getLastAdditionalHttpHeaders().get("token"));
        // The results must hold two books of that author and leave out one by someone else.
        String html = fetch(query, null);
        assertTrue(html.contains("星港守夜人") && html.contains("山海食堂"));
        assertFalse(html.contains("剑起青萍"));

        // An empty query shows the form alone; a query nothing matches says so.
        assertFalse(fetch(server.url() + "/book/searchpop?q=", null).contains("/book/book?id="));
        String none = fetch(server.url() + "/book/searchpop?q=" + URLEncoder.encode("无此书名", "UTF-8"), null);
        assertTrue(none.contains("没有找到") && !none.contains("/book/book?id="));

        // Takes the first result link; group 1 is its path and group 2 the book id that
        // BookInfoActivity must receive.
        Matcher result = Pattern.compile("href=\"(/book/book\\?id=(\\d+))\"").matcher(html);
        assertTrue(result.find());
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + result.group(1)));
        assertEquals(result.group(2), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }

    @Test
    public void webScreenSendsLoginToTheLoginScreenAndReloadsSignedIn() throws Exception {
        String url = server.url() + "/vip/vip";
        // An empty token opens the page signed out, so the page offers the login link.
        NewWebViewActivity page = Robolectric.buildActivity(NewWebViewActivity.class,
                new Intent().putExtra("url", url).putExtra("token", "")).setup().get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(fetch(url, null).contains("/APP_OPENUSERLOGIN"));

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/APP_OPENUSERLOGIN"));
        Intent login = started(LoginActivity.class);
        new PrefsHelper(page).putString("token", "tok-web");
        // After the login result, the same URL loads again with the token now stored in prefs.
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("tok-web", web.getLastAdditionalHttpHeaders().get("token"));
    }
}
