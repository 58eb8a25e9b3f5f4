/*
 * Checks the book-details screen against the server's own details reply for the same book. One
 * test compares each field and count, waits for the view to be counted, and follows a recommended
 * book. Others cover the load-failed view and its retry, the start-reading entry before and after
 * a shelf row exists, the catalogue link, and the shelf button on both the device and the server.
 * The last checks that a like counts once per visit.
 */
package com.cydavel.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.ui.BookReaderActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.data.InterestBook;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The details screen, its reading entries, the shelf and the like. */
public class BookInfoDetailsTest extends BookInfoTestBase {

    /**
     * Reads the current view count from the server's details for the book, requested without a
     * token.
     */
    private static int read(String bookId) throws Exception {
        return details(bookId, null).getJSONObject("booktotal").getInt("read");
    }

    @Test
    public void showsTheBookCountsTheViewAndRecommendsOthers() throws Exception {
        // The details are fetched before the screen opens, so the counts predate this visit's
        // view.
        JSONObject before = details("1002", null);
        JSONObject book = before.getJSONObject("book");
        JSONObject info = book.getJSONObject("bookInfo");
        BookInfoActivity activity = openBook("1002").get();

        assertEquals(info.getString("bookname"), text(activity, R.id.info_book_name));
        assertEquals(info.getString("author"), text(activity, R.id.info_author_value_tv));
        assertEquals(info.getString("bookmess"), text(activity, R.id.info_content_brief));
        assertEquals(book.getJSONObject("bookFilter").getString("booktype"), text(activity, R.id.info_cate_value_tv));
        assertEquals(book.getString("sum"), text(activity, R.id.info_character_num_value_tv));
        // A bookserialized value of 2 must show the serialising label; any other value shows the
        // finished one.
        assertEquals(info.getInt("bookserialized") == 2 ? "连载中" : "已完结", text(activity, R.id.book_state_tv));
        // The chapter label wraps the latest catalogue entry's cataloguesort, for example 12 gives
        // 第12章.
        assertEquals("第" + book.getJSONObject("lastcatalogue").getLong("cataloguesort") + "章", text(activity, R.id.zjs_tv));
        JSONObject totals = before.getJSONObject("booktotal");
        assertEquals("" + totals.getInt("read"), text(activity, R.id.info_click_sum_value_tv));
        assertEquals("" + totals.getInt("collect"), text(activity, R.id.tv_shoucang_num));
        assertEquals("" + totals.getInt("order"), text(activity, R.id.tv_order_num));
        assertEquals(before.getString("rewards"), text(activity, R.id.tv_dashang_num));
        // The catalogue list on the details screen must hold exactly one row.
        assertEquals(1, ((ListView) activity.findViewById(R.id.info_catalog_list)).getAdapter().getCount());
        // the view is reported once the details are in
        idleUntil(() -> read("1002") == totals.getInt("read") + 1);

        GridView grid = (GridView) activity.findViewById(R.id.gv_interested);
        // Recommendations load separately, so the grid's adapter is awaited before it is read.
        idleUntil(() -> grid.getAdapter() != null);
        // The grid must match the server's recommendation list for listnum 0, both in its length
        // and in its first book's name.
        JSONArray recommended = call("/book/searchRecom.htm", null, "listnum", "0").getJSONObject("content")
                .getJSONArray("listbook");
        assertEquals(recommended.length(), grid.getAdapter().getCount());
        InterestBook first = (InterestBook) grid.getAdapter().getItem(0);
        assertEquals(recommended.getJSONObject(0).getString("bookname"), first.getBookName());
        // Clicking a recommended book finishes this screen and starts a new details screen, whose
        // sybookid extra holds the book id as a string.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, first.getId());
        assertTrue(activity.isFinishing());
        Intent next = started(BookInfoActivity.class);
        assertEquals("" + first.getId(), next.getStringExtra("sybookid"));
    }

    @Test
    public void unknownBookShowsLoadFailedAndRetriesOnTap() throws Exception {
        // Book 999999 is opened without waiting for a load, and the loading view must turn visible
        // with the failure text.
        BookInfoActivity activity = openBookUnloaded("999999");
        android.view.View loading = activity.findViewById(R.id.detail_loadingview);
        idleUntil(() -> loading.getVisibility() == android.view.View.VISIBLE && allText(loading).contains("加载失败"));
        // A tap on the failed view must switch it at once to the loading text, and it then fails
        // again.
        loading.performClick();
        assertTrue(allText(loading).contains("正在加载"));
        idleUntil(() -> allText(loading).contains("加载失败"));
    }

    @Test
    public void startReadingOpensTheFirstChapterThenTheSavedOne() throws Exception {
        JSONObject book = details("1004", null).getJSONObject("book");
        BookInfoActivity activity = openBook("1004").get();
        activity.findViewById(R.id.info_start_reading_lay).performClick();
        Intent reader = started(BookReaderActivity.class);
        // Without a shelf row, reading starts at the first catalogue entry's cataloguesort, passed
        // as a string.
        assertEquals("" + book.getJSONObject("firstcatalogue").getLong("cataloguesort"), reader.getStringExtra("chapter_id"));
        assertEquals("1004", ((BookInfo) reader.getSerializableExtra("book_info")).bookId);

        // the catalogue link opens the catalogue (the latest-chapter row: ReaderFromDetailsTest)
        activity.findViewById(R.id.info_goto_catalog_tv).performClick();
        // The catalogue link opens the reader with show_catalog set.
        assertTrue(nextStarted().getBooleanExtra("show_catalog", false));

        // a book read before continues where the shelf row says ("chapterId#order#name")
        BookrackDbHelper.getInstance(app()).insertBook("1004", "书", "", "10", "作者", "1", "5", 4, "第五章",
                "1004", "0", 1, 0, 5, "");
        // A freshly opened screen reads the new shelf row, so its start label must change to
        // continue reading.
        BookInfoActivity again = openBook("1004").get();
        assertEquals("继续阅读", text(again, R.id.start_read_tv));
        again.findViewById(R.id.info_start_reading_lay).performClick();
        reader = nextStarted();
        // The chapter "5" and position 4 come from the shelf row inserted above.
        assertEquals("5", reader.getStringExtra("chapter_id"));
        assertEquals(4, reader.getIntExtra("position", -1));
    }

    @Test
    public void shelfButtonAddsAndRemovesTheBookHereAndOnTheServer() throws Exception {
        signIn();
        BookInfoActivity activity = openBook("1005").get();
        BookrackDbHelper shelf = BookrackDbHelper.getInstance(app());
        // The shelf label reflects the signed-in state only after loading, so the test waits for
        // the add label first.
        idleUntil(() -> "加入书架".equals(text(activity, R.id.info_add_to_shelf_tv)));

        activity.findViewById(R.id.info_add_to_shelf_lay).performClick();
        // The local shelf and the label change on the click itself, while the server's onShelf
        // flag follows later.
        assertTrue(shelf.isOnShelf("1005"));
        assertEquals("移出书架", text(activity, R.id.info_add_to_shelf_tv));
        idleUntil(() -> details("1005", token).getBoolean("onShelf"));

        activity.findViewById(R.id.info_add_to_shelf_lay).performClick();
        // Removing deletes the local row completely, so exists must be false, not just off the
        // shelf.
        assertFalse(shelf.exists("1005"));
        assertEquals("加入书架", text(activity, R.id.info_add_to_shelf_tv));
        idleUntil(() -> !details("1005", token).getBoolean("onShelf"));
    }

    @Test
    public void likeCountsOncePerVisit() throws Exception {
        int likes = details("1006", null).getJSONObject("booktotal").getInt("collect");
        BookInfoActivity activity = openBook("1006").get();
        activity.findViewById(R.id.praise).performClick();
        // The like count on screen rises at once, before the server replies.
        assertEquals("" + (likes + 1), text(activity, R.id.praise_num));
        waitForToast("点赞成功");
        activity.findViewById(R.id.praise).performClick();
        // A second tap in the same visit is refused with this toast.
        waitForToast("已经点过赞了！");
        // After a short idle the server count must still be up by exactly one, so the second tap
        // was not counted.
        idleFor(300);
        assertEquals(likes + 1, details("1006", null).getJSONObject("booktotal").getInt("collect"));
    }
}
