/*
 * Drives the reader's gate for paid chapters by opening books straight at chapter 4. With coins,
 * the first chapter is bought through the dialog, auto-pay turns on and the next chapter is bought
 * while it is fetched ahead. Signed out, the reader asks for login. With no coins, it points to
 * recharge. With the phone bill set as the pay type, nothing is charged. Each test reads results
 * back from the coin balance on the test server and from the chapter files cached under the book
 * directory.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.data.Chapter;

import org.junit.Test;

/** The paid-chapter gate: login, coins, the pay dialog, auto-pay, and the phone bill. */
public class ReaderPayTest extends ReaderTestBase {

    @Test
    public void buysChapterWithCoinsThenAutoPaysTheNext() throws Exception {
        signIn();
        server.credit(phone, 50);
        // The arguments are book 1004, chapter "4", position 1, opening from a chapter, and no
        // catalog.
        final BookReaderActivity reader = open("1004", "4", 1, true, false);
        idleUntil(() -> dialogShowing("价格：20 虫币"));
        assertTrue(dialogShowing("余额：50 虫币"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForChapter(reader, 3);
        // A bought chapter is cached as "<chapter>.t" in the book's folder.
        assertTrue(bookFile("1004", "4.t").exists());
        idleUntil(() -> UserConfig.getInstance(reader).isAutoPay());
        // with auto-pay on, the next chapter is bought as it is fetched ahead
        idleUntil(() -> bookFile("1004", "5.t").exists());
        // Two chapters at 20 coins each were bought: 50 − 20 − 20 = 10.
        assertEquals(10, server.coins(phone));

        // The latest dialog is kept so a later check can show that no new pay prompt came up.
        AlertDialog payDialog = dialog();
        // One tap near the right edge per page moves past the last page of chapter 4 into chapter
        // 5.
        for (int i = 0; i < reader.getPageCount(); i++) {
            tap(reader, 0.9f, 0.5f);
        }
        waitForChapter(reader, 4);
        // The latest dialog is still the same object, so reading chapter 5 needed no prompt and no
        // second charge.
        assertEquals(payDialog, dialog());
        assertEquals(10, server.coins(phone));
        // The file fetched ahead holds the chapter's text, more than 40 characters of it.
        assertTrue(read(bookFile("1004", "5.t")).length() > 40);
    }

    @Test
    public void paidChapterNeedsLoginThenCoins() throws Exception {
        open("1003", "4", 1, true, false);
        waitForToast("本章为收费内容，请登录后阅读！");
        Intent login = started(LoginActivity.class);
        // The first reader is torn down so the controller refers only to the reader opened after
        // sign-in.
        controller.pause().stop().destroy();

        signIn();
        final BookReaderActivity reader = open("1003", "4", 1, true, false);
        // After sign-in, the dialog shows a balance of 0.
        idleUntil(() -> dialogShowing("余额：0 虫币"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogShowing("您的虫币余额不足"));
        assertFalse(reader.loaded);
        assertEquals(0, server.coins(phone));
        // The positive button of the short-balance dialog leads to the recharge page.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent recharge = started(UserInfoActivity.class);
        assertTrue(recharge.getStringExtra("url").contains("/user/recharge?CDId="));
    }

    @Test
    public void phoneBillIsNeverTakenAsPaid() throws Exception {
        signIn();
        server.credit(phone, 50);
        UserConfig config = UserConfig.getInstance(app());
        // Phone bill as pay type, with auto-pay on, means the reader tries to pay without showing
        // a dialog.
        config.setPayType("hf");
        config.setAutoPay(true);
        final BookReaderActivity reader = open("1005", "4", 1, true, false);
        final TextView error = (TextView) reader.findViewById(R.id.reader_error_tv);
        idleUntil(() -> "暂不支持话费支付".equals(error.getText().toString()));
        assertEquals(50, server.coins(phone));

        // a carrier order for the chapter ends unpaid: the chapter stays unbought and the reader closes
        Chapter chapter = new Chapter();
        chapter.setNeedPay("1");
        chapter.setPayWay("hf");
        chapter.setBought(true);
        reader.sendPayRequest(chapter, "正文#3##5##4##1005#");
        // The unpaid carrier order makes the reader finish; idleUntil runs the main looper until
        // it does.
        idleUntil(() -> reader.isFinishing());
        assertFalse(chapter.isBought());
    }
}
