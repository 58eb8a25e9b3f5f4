/*
 * Checks that tapping a book's latest, paid chapter on the details screen goes through the same
 * gates as the reader. Signed out, the tap asks for login. With no coins, nothing is bought and
 * the next tap goes straight to top-up. With coins, the chapter is bought on the test server. For
 * carrier accounts, the phone bill is offered and ends unpaid. Each test opens the details through
 * tapLatestChapter() and checks the server through bought() and the coin balance, using the token,
 * phone and server kept by the base class.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The details' latest chapter (paid) goes through the launcher's login and purchase checks. */
public class ReaderFromDetailsTest extends ReaderTestBase {

    /** Opens the details of book 1004 and taps its latest chapter (8, 20 coins). */
    private static BookInfoActivity tapLatestChapter() throws Exception {
        // setup() takes the details screen through create, start and resume, with book 1004 passed
        // in the sybookid extra.
        BookInfoActivity details = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent(app(), BookInfoActivity.class).putExtra("sybookid", "1004")).setup().get();
        ListView catalog = (ListView) details.findViewById(R.id.info_catalog_list);
        // The catalog is filled after a request, so the test waits until its adapter holds exactly
        // one row, the latest chapter, before tapping it.
        idleUntil(() -> catalog.getAdapter() != null && catalog.getAdapter().getCount() == 1);
        tapLatestChapter(details);
        return details;
    }

    private static void tapLatestChapter(BookInfoActivity details) {
        ListView catalog = (ListView) details.findViewById(R.id.info_catalog_list);
        // getView builds the row so the click has a real view for position 0.
        catalog.performItemClick(catalog.getAdapter().getView(0, null, catalog), 0, 0);
    }

    private boolean bought() throws Exception {
        // Asks the server for chapter 8 of book 1004 with the account's token; a content state
        // other than 1 counts as bought.
        return call("/book/contentbook", token, "bookid", "1004", "cataloguesort", "8").getJSONObject("content")
                .getInt("state") != 1;
    }

    @Test
    public void signedOutTheLatestChapterAsksForLogin() throws Exception {
        tapLatestChapter();
        // A signed-out tap is stopped with a toast asking the user to log in to read paid content.
        assertEquals("本章为收费内容，请登录后阅读！", toast());
        started(LoginActivity.class);
    }

    @Test
    public void tooFewCoinsBuyNothingAndThenLeadToTopUp() throws Exception {
        signIn();
        account().put("feature_cmcc_login", false); // as a login without a China Mobile SIM stores it
        BookInfoActivity details = tapLatestChapter();
        // The pay dialog shows the account balance, which is 0 here because signIn adds no coins.
        idleUntil(() -> dialogShowing("余额：0 虫币"));
        assertTrue(dialogShowing("价格：20 虫币"));
        // With feature_cmcc_login false, the neutral phone-bill button is hidden, so coins are the
        // only choice.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the reader, and open builds the activity it started.
        final BookReaderActivity reader = open(BookReaderActivity.class);
        idleUntil(() -> dialogShowing("您的虫币余额不足"));
        // The reader does not load the chapter while the balance is short.
        assertFalse(reader.loaded);

        // coins are now the remembered way: the next tap goes straight to the top-up page
        tapLatestChapter(details);
        // The second tap shows no pay dialog; a toast says the balance is short.
        waitForToast("虫币余额不足，请充值！");
        Intent topUp = started(UserInfoActivity.class);
        // The top-up page is served by the test server, with the channel in the CDId query.
        assertTrue(topUp.getStringExtra("url").startsWith(server.url() + "/topup.htm?CDId="));
        assertEquals(0, server.coins(phone));
        // After both taps, no coins were taken and the chapter is still unbought.
        assertFalse(bought());
    }

    @Test
    public void coinsBuyTheChapterOnTheServerAndTheReaderOpensIt() throws Exception {
        signIn();
        server.credit(phone, 50);
        tapLatestChapter();
        idleUntil(() -> dialogShowing("余额：50 虫币"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Paying with coins stores "mxb" as the remembered pay type.
        assertEquals("mxb", UserConfig.getInstance(app()).getPayType());
        // Chapter 8 is index 7 here, because waitForChapter counts from zero.
        waitForChapter(open(BookReaderActivity.class), 7);
        // The price comes off the balance: 50 − 20 = 30.
        assertEquals(30, server.coins(phone));
        assertTrue(bought());
    }

    @Test
    public void phoneBillIsOfferedToCarrierAccountsAndEndsUnpaid() throws Exception {
        signIn();
        server.credit(phone, 50);
        account().put("feature_cmcc_login", true);
        tapLatestChapter();
        idleUntil(() -> dialogShowing("余额：50 虫币"));
        // The neutral button picks the phone bill and stores "hf" as the pay type.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("hf", UserConfig.getInstance(app()).getPayType());
        final BookReaderActivity reader = open(BookReaderActivity.class);
        final TextView error = (TextView) reader.findViewById(R.id.reader_error_tv);
        // The reader shows an error that phone-bill payment is not supported, in place of the
        // chapter.
        idleUntil(() -> "暂不支持话费支付".equals(error.getText().toString()));
        assertFalse(reader.loaded);
        assertEquals(50, server.coins(phone));
        // Nothing is charged: the balance stays 50 and the chapter stays unbought.
        assertFalse(bought());
    }
}
