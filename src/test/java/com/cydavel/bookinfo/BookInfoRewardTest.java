/*
 * Drives the book details screen and the ticket shop under Robolectric, checking every reward path
 * against the server's balances. A guest is sent to login, a gift debits its price in coins, and
 * monthly tickets are bought with coins and then voted for a book. A tip is paid in coins, or
 * started as an Alipay or WeChat order that never credits anything. Each signed-in test first
 * credits the phone's account with a known number of coins, so each balance assertion is that
 * credit minus what the test spent. Books are opened with openBook, which waits for the name, and
 * dialogs are fetched with waitForDialog.
 */
package com.cydavel.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.TicketActivity;
import com.cydavel.ccreader.ui.UserInfoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Gifts, monthly tickets (bought with coins, then voted), tips with coins or by Alipay/WeChat. */
public class BookInfoRewardTest extends BookInfoTestBase {

    /**
     * The row view handed to the listener is built by the adapter, so the click works even when
     * the grid has laid out no children; the position also serves as the item id.
     */
    private static void pick(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /**
     * Reads the account's monthly ticket count from the server as a string, so callers compare it
     * with "3" or "0" rather than with numbers.
     */
    private String tickets() throws Exception {
        return call("/book/getMoney", token).getJSONObject("content").getString("mTicketNum");
    }

    @Test
    public void everyRewardAndTheTicketShopNeedALogin() throws Exception {
        // No signIn here, so each of the three reward entries must route to LoginActivity instead
        // of opening a dialog.
        BookInfoActivity activity = openBook("1001").get();
        for (int id : new int[] {R.id.reward, R.id.month_ticket, R.id.info_da_shang_lay}) {
            activity.findViewById(id).performClick();
            started(LoginActivity.class);
        }
        // The shop, opened directly by a guest, must both start LoginActivity and finish itself.
        TicketActivity shop = Robolectric.buildActivity(TicketActivity.class).setup().get();
        started(LoginActivity.class);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void giftRewardDebitsTheCoinsOrSaysTheyAreTooFew() throws Exception {
        signIn();
        server.credit(phone, 500);
        ActivityController<BookInfoActivity> controller = openBook("1001");
        BookInfoActivity activity = controller.get();
        // The count shown before the gift, so the later check can expect it to grow by exactly the
        // price.
        int shown = Integer.parseInt(text(activity, R.id.reward_num));

        activity.findViewById(R.id.reward).performClick();
        Dialog dialog = waitForDialog(R.id.gv_reward);
        assertEquals("虫币余额:500枚", text(dialog.findViewById(R.id.balance), R.id.balance));
        GridView grid = (GridView) dialog.findViewById(R.id.gv_reward);
        // The gift grid offers six choices; position 1 is priced at 300 coins, as the price label
        // then confirms.
        assertEquals(6, grid.getAdapter().getCount());
        pick(grid, 1);
        assertEquals("价格:300虫币", text(dialog.findViewById(R.id.price), R.id.price));
        dialog.findViewById(R.id.commit).performClick();
        waitForToast("打赏成功！");
        // 500 credited minus the 300 gift leaves 200 on the server.
        assertEquals(200, server.coins(phone));
        // The displayed reward count grows by the coins spent, for example 12 shown becomes 312.
        assertEquals("" + (shown + 300), text(activity, R.id.reward_num));

        activity.findViewById(R.id.reward).performClick();
        Dialog second = waitForDialog(R.id.gv_reward);
        pick((GridView) second.findViewById(R.id.gv_reward), 3);
        second.findViewById(R.id.commit).performClick();
        // Position 3 costs more than the 200 coins left, so the commit is refused with a top-up
        // prompt.
        waitForToast("您的虫币余额不足，请充值！");
        // Waits a little longer so a late debit would show up; the balance must still be 200.
        idleFor(300);
        assertEquals(200, server.coins(phone));
        // the dialog's top-up link opens the recharge page
        second.findViewById(R.id.charge).performClick();
        Intent topUp = started(UserInfoActivity.class);
        // The top-up page is opened with the server's base URL, and its query carries a CDId
        // parameter.
        assertTrue(topUp.getStringExtra("url").startsWith(server.url() + "/topup.htm?CDId="));
        controller.destroy();
    }

    @Test
    public void ticketsBoughtWithCoinsAreVotedForTheBook() throws Exception {
        signIn();
        server.credit(phone, 300);
        TicketActivity shop = Robolectric.buildActivity(TicketActivity.class).setup().get();
        // The shop loads its balances asynchronously, so the test waits for the text built from
        // 300 coins and 0 tickets.
        idleUntil(() -> text(shop, R.id.ticket_balance_tv).equals("虫币余额:300枚  月票余额:0张"));
        shop.findViewById(R.id.ticket_count_3).performClick();
        shop.findViewById(R.id.ticket_buy_btn).performClick();
        // Buying three tickets uses all 300 coins, so each ticket costs 100, and the label then
        // shows 0 coins and 3 tickets.
        waitForToast("购买成功");
        assertEquals("虫币余额:0枚  月票余额:3张", text(shop, R.id.ticket_balance_tv));
        assertEquals(0, server.coins(phone));
        shop.findViewById(R.id.ticket_buy_btn).performClick();
        waitForToast("虫币余额不足");
        // The second purchase failed for lack of coins, so the server still holds exactly the
        // three tickets bought.
        assertEquals("3", tickets());

        ActivityController<BookInfoActivity> controller = openBook("1003");
        BookInfoActivity activity = controller.get();
        int votes = Integer.parseInt(text(activity, R.id.tv_order_num));
        activity.findViewById(R.id.month_ticket).performClick();
        Dialog dialog = waitForDialog(R.id.gv_reward);
        GridView grid = (GridView) dialog.findViewById(R.id.gv_reward);
        // With three tickets held, the vote grid offers three choices, and position 1 spends all
        // three.
        assertEquals(3, grid.getAdapter().getCount());
        pick(grid, 1);
        dialog.findViewById(R.id.commit).performClick();
        waitForToast("打赏月票成功！");
        // The book's vote count grows by the three tickets cast, and the account is left with
        // none.
        assertEquals("" + (votes + 3), text(activity, R.id.tv_order_num));
        assertEquals("0", tickets());

        activity.findViewById(R.id.month_ticket).performClick();
        Dialog second = waitForDialog(R.id.gv_reward);
        // With no tickets left, committing the default choice is refused.
        second.findViewById(R.id.commit).performClick();
        waitForToast("您的月票余额不足，请购买！");
        activity.findViewById(R.id.month_ticket).performClick();
        // The refusal dialog's link leads to the ticket shop rather than to the coin top-up page.
        waitForDialog(R.id.gv_reward).findViewById(R.id.charge).performClick();
        started(TicketActivity.class);
        controller.destroy();
    }

    @Test
    public void tipWithCoinsDebitsThemWhileAlipayAndWechatOrdersStayUnpaid() throws Exception {
        signIn();
        server.credit(phone, 600);
        ActivityController<BookInfoActivity> controller = openBook("1002");
        BookInfoActivity activity = controller.get();

        // The tip entry opens a dialog that fetches the coin balance itself, hence the wait for
        // the 600 to show.
        activity.findViewById(R.id.info_da_shang_lay).performClick();
        Dialog dialog = waitForDialog(R.id.btn_paybyxnb);
        idleUntil(() -> text(dialog.findViewById(R.id.xnbnum_tv), R.id.xnbnum_tv).startsWith("可用600虫币"));
        dialog.findViewById(R.id.v_more_lay).performClick();
        ((android.widget.EditText) dialog.findViewById(R.id.dashang_rmbje_et)).setText("50");
        dialog.findViewById(R.id.btn_paybyxnb).performClick();
        waitForToast("虫币数量至少大于100个");
        ((android.widget.EditText) dialog.findViewById(R.id.dashang_rmbje_et)).setText("500");
        // 50 was refused as below the minimum; 500 passes and leaves 600 minus 500, that is 100
        // coins.
        dialog.findViewById(R.id.btn_paybyxnb).performClick();
        waitForToast("打赏成功");
        assertEquals(100, server.coins(phone));

        activity.findViewById(R.id.info_da_shang_lay).performClick();
        Dialog second = waitForDialog(R.id.btn_paybyxnb);
        idleUntil(() -> text(second.findViewById(R.id.xnbnum_tv), R.id.xnbnum_tv).startsWith("可用100虫币"));
        // The 1000 choice costs more than the 100 coins held, so the coin button is hidden and
        // Alipay is offered instead.
        second.findViewById(R.id.v_1000_lay).performClick();
        assertEquals(View.GONE, second.findViewById(R.id.btn_paybyxnb).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.btn_payby_alipay).getVisibility());
        second.findViewById(R.id.btn_payby_alipay).performClick();
        // The Alipay payment cannot complete under the test, so the dialog reports a failure.
        waitForToast("支付失败");

        activity.findViewById(R.id.info_da_shang_lay).performClick();
        Dialog third = waitForDialog(R.id.btn_paybyxnb);
        third.findViewById(R.id.v_2000_lay).performClick();
        third.findViewById(R.id.btn_payby_weixinpay).performClick();
        // The WeChat order is created asynchronously, so the record list is polled until it holds
        // three entries.
        idleUntil(() -> call("/user/rechargerecord", token, "pageNum", "1", "pageSize", "10")
                .getJSONObject("content").getJSONArray("list").length() == 3);
        JSONArray orders = call("/user/rechargerecord", token, "pageNum", "1", "pageSize", "10")
                .getJSONObject("content").getJSONArray("list");
        // Entry 0 carries money 20.00 and entry 1 the 1000 coins; both keep state 0, and the coin
        // balance is still 100, so neither order credited anything.
        assertEquals("2", orders.getJSONObject(0).getString("payWay"));
        assertEquals("20.00", orders.getJSONObject(0).getString("money"));
        assertEquals("5", orders.getJSONObject(1).getString("payWay"));
        assertEquals("1000", orders.getJSONObject(1).getString("coins"));
        assertEquals("0", orders.getJSONObject(0).getString("state"));
        assertEquals("0", orders.getJSONObject(1).getString("state"));
        assertEquals(100, server.coins(phone));
        controller.destroy();
    }
}
