/*
 * Tests LatelyReaderActivity, the recent-reading list reached from the shelf's floating button.
 * Signed out, the button starts LoginActivity for a result; meanwhile the test signs in and
 * records reading, then returns RESULT_OK so the shelf goes on to start the list. The list is then
 * built from the intent that was started and checked for order, for a single page, for rebinding
 * that sends no change notice, and for a row button that opens BookReaderActivity at the recorded
 * chapter.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.ui.BookReaderActivity;
import com.cydavel.ccreading.reader.activity.LatelyReaderActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Recent reading: behind a login, newest first, paged, and "继续阅读" back into the reader. */
public class ShelfRecentTest extends ShelfTestBase {

    @Test
    public void recentReadingAsksForLoginThenListsAndContinuesReading() throws Exception {
        SlidingMenuActivity shelf = openShelf(4).get();
        shelf.findViewById(R.id.floatbuttom_lay).performClick();
        ShadowActivity.IntentForResult login = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        signIn();
        // Book 1004 is read at chapter 2, then 1006 at chapter 1, so 1006 comes first in the list.
        read("1004", 2);
        read("1006", 1);
        // Hands the login result back to the shelf, which then starts the recent screen.
        shadowOf(shelf).receiveResult(login.intent, Activity.RESULT_OK, null);
        Intent recent = started(LatelyReaderActivity.class);

        // Built from the recorded intent so the activity gets the same extras the shelf sent.
        LatelyReaderActivity activity = Robolectric.buildActivity(LatelyReaderActivity.class, recent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.latelyreader_list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("雾中灯塔", rowText(list, 0, R.id.latelyreader_list_item_bookname));
        assertEquals("药铺小掌柜", rowText(list, 1, R.id.latelyreader_list_item_bookname));
        // drawing a row tells the list of no change
        int[] changes = {0};
        // Registered after loading, so only notices caused by the getView call below are counted.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        rowText(list, 0, R.id.latelyreader_list_item_bookname);
        assertEquals(0, changes[0]);
        // One page only: a pull for more says so.
        pullUp(activity.findViewById(R.id.latelyreader_pull_refresh_list));
        waitForToast("无更多数据啦!");
        // The failed page for more leaves the two rows in place.
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is book 1004, read at chapter 2; its layout's click passes a BookInfo and the
        // chapter as the string extra "2".
        list.getAdapter().getView(1, null, list).findViewById(R.id.latelyreader_listview_lay).performClick();
        Intent reader = started(BookReaderActivity.class);
        BookInfo book = (BookInfo) reader.getSerializableExtra("book_info");
        assertEquals("1004", book.bookId);
        assertEquals("药铺小掌柜", book.bookName);
        assertEquals("2", reader.getStringExtra("chapter_id"));
    }

    @Test
    public void recentReadingTellsWhenSignedOutOrOffline() throws Exception {
        // Signed out first, then offline; each toast is waited for in turn.
        Robolectric.buildActivity(LatelyReaderActivity.class).setup();
        waitForToast("请先登录");
        offline();
        Robolectric.buildActivity(LatelyReaderActivity.class).setup();
        waitForToast("网络连接失败，可上拉刷新重试!");
    }
}
