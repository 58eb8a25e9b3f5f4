/*
 * Drives the record screens of the account area against the test server: it seeds purchases,
 * top-ups or redeemed props through the server, opens the screen, and checks paging, row text and
 * the expired-props screen. pagedList is shared by the two record screens, which use the same list
 * and pull-to-refresh view ids. It expects a first page of ten, a pull that brings the rest, and a
 * further pull that only raises the no-more-data toast. Every test signs in first except the
 * signed-out one, which checks that the screen shows the server's refusal as a toast.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.CongZhiRecordActivity;
import com.cydavel.ccreading.reader.activity.InvalidDaojuActivity;
import com.cydavel.ccreading.reader.activity.MyDaoJuActivity;
import com.cydavel.ccreading.reader.activity.XiaofeiRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeRecordsTest extends MeTestBase {

    private static ListView pagedList(Activity records, int firstPage, int all) throws Exception {
        final ListView list = (ListView) records.findViewById(R.id.xiaofeirecord_usage_list);
        // The pull must come after the first page is in; with 11 records, a page of 10 leaves
        // exactly one for the second request.
        idleUntil(() -> list.getAdapter().getCount() == firstPage);
        pullUp(records.findViewById(R.id.xiaofeirecord_usage_pull_refresh_list));
        idleUntil(() -> list.getAdapter().getCount() == all);
        // A pull after the last page must leave the count at all and only show the toast.
        pullUp(records.findViewById(R.id.xiaofeirecord_usage_pull_refresh_list));
        waitForToast("无更多数据啦!");
        assertEquals(all, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void consumptionRecordsComeTenAPageWithTheirKind() throws Exception {
        signIn();
        // 11000 coins pay for exactly eleven purchases at the 1000 each that the last row shows,
        // which puts one record past the first page.
        server.credit(phone, 11000);
        for (int i = 0; i < 11; i++) {
            post("/buyvip.htm", token, "num", "1", "vipAutoBuy", "0");
        }
        XiaofeiRecordActivity records = Robolectric.buildActivity(XiaofeiRecordActivity.class).setup().get();
        assertEquals("消费记录", text(records, R.id.header_title));
        ListView list = pagedList(records, 10, 11);
        // Row 10 is the eleventh record, the only one on the second page.
        assertEquals("VIP", rowText(list, 10, R.id.tv_xiaofeirecord_type));
        assertEquals("1000虫币", rowText(list, 10, R.id.tv_xiaofeirecord_lxbnum));
        assertTrue(rowText(list, 10, R.id.tv_xiaofeirecord_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void rechargeRecordsComeTenAPage() throws Exception {
        signIn();
        for (int i = 1; i <= 11; i++) {
            // Credits of 100, 200, up to 1100; the list shows the newest first, so row 0 is 1100
            // and row 10 is 100.
            server.credit(phone, 100 * i);
        }
        CongZhiRecordActivity records = Robolectric.buildActivity(CongZhiRecordActivity.class).setup().get();
        assertEquals("充值记录", text(records, R.id.header_title));
        ListView list = pagedList(records, 10, 11);
        assertEquals("1100虫币", rowText(list, 0, R.id.tv_xiaofeirecord_productname));
        assertEquals("100虫币", rowText(list, 10, R.id.tv_xiaofeirecord_productname));
    }

    @Test
    public void recordsOfASignedOutUserShowTheServersReason() throws Exception {
        Robolectric.buildActivity(XiaofeiRecordActivity.class).setup();
        waitForToast("请先登录");
    }

    @Test
    public void validPropsAreListedAndExpiredOnesBehindTheFooter() throws Exception {
        signIn();
        // The code ending in -1 is the one that later shows among the expired props, so the valid
        // list holds a single prop.
        for (String code : new String[] {server.issueRedeemCode("prop:阅读券:100:30"), server.issueRedeemCode("prop:折扣券:8:-1")}) {
            assertTrue(fetch(server.url() + "/user/exchange", token, "code", code).contains("兑换成功"));
        }
        MyDaoJuActivity props = Robolectric.buildActivity(MyDaoJuActivity.class).setup().get();
        final ListView list = (ListView) props.findViewById(R.id.mydaoju_usage_list);
        idleUntil(() -> list.getAdapter().getCount() == 2); // one prop and the footer
        assertEquals("阅读券", rowText(list, 0, R.id.ticketdaoju_zhekou_name_tv));
        assertEquals("100", rowText(list, 0, R.id.ticketdaoju_zhekou_num_tv));
        assertTrue(rowText(list, 0, R.id.ticketdaoju_zhekou_date_tv).startsWith("有效期："));

        // Row 1 is the footer; its name view opens the expired list.
        list.getAdapter().getView(1, null, list).findViewById(R.id.show_item_name).performClick();
        InvalidDaojuActivity expired = open(InvalidDaojuActivity.class);
        assertEquals("无效的道具", text(expired, R.id.header_title));
        final ListView old = (ListView) expired.findViewById(R.id.mydaoju_usage_list);
        idleUntil(() -> old.getAdapter().getCount() == 1);
        assertEquals("折扣券", rowText(old, 0, R.id.ticketdaoju_zhekou_name_tv));
    }
}
