/*
 * Opens ReadRecordActivity in three states (signed in with two books read, signed out, and
 * offline) and checks its list order, the paging toast and the tap through to a book's page, using
 * the read, rowText, pullUp and started helpers from ShelfTestBase.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.ReadRecordActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The reading history: newest first, paged, a tap opens the book's page. */
public class ShelfHistoryTest extends ShelfTestBase {

    @Test
    public void historyListsReadBooksNewestFirstAndOpensTheBook() throws Exception {
        signIn();
        // Book 1003 is read before 1001, so row 0 must be the later one, 1001.
        read("1003", 1);
        read("1001", 2);
        ReadRecordActivity activity = Robolectric.buildActivity(ReadRecordActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.read_record_listview);
        // The list loads in the background, so the test waits for both rows.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("青瓦巷的雨", rowText(list, 0, R.id.read_record_item_bookname));
        assertEquals("剑起青萍", rowText(list, 1, R.id.read_record_item_bookname));
        // Both records fit on one page, so a pull for more only shows the toast.
        pullUp(activity.findViewById(R.id.read_record_pull_refresh_list));
        waitForToast("亲,没有更多的阅读记录啦！");

        // Position 1 is the older record, book 1003, whose id reaches BookInfoActivity as
        // sybookid.
        list.performItemClick(null, 1, 0);
        Intent details = started(BookInfoActivity.class);
        assertEquals("1003", details.getStringExtra("sybookid"));
    }

    @Test
    public void signedOutHistorySaysSoAndEndsThePull() throws Exception {
        ReadRecordActivity activity = Robolectric.buildActivity(ReadRecordActivity.class).setup().get();
        waitForToast("请先登录");
        PullToRefreshScrollView pull = (PullToRefreshScrollView) activity.findViewById(R.id.read_record_pull_refresh_list);
        // Signed out, the pull still starts refreshing, and the screen itself must end it rather
        // than leave it spinning.
        pullUp(pull);
        assertTrue(pull.isRefreshing());
        idleUntil(() -> !pull.isRefreshing());
    }

    @Test
    public void offlineHistoryTellsSo() throws Exception {
        // With the network off, building the activity is enough to bring up the failure toast.
        offline();
        Robolectric.buildActivity(ReadRecordActivity.class).setup();
        waitForToast("网络连接失败，请稍后再试!");
    }
}
