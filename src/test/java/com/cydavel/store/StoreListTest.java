/*
 * Opens the category list (BookCateActivity) and the topic list (MoreBookActivity) with the extras
 * the app passes, waits for their adapters to fill, and compares the ids shown with ids fetched
 * from the same test server endpoints. A pull-up on the PullToRefreshScrollView asks for the next
 * page; the tests then wait for new rows or the end-of-list toast and check that the refresh
 * indicator clears. Tapping a row must start BookInfoActivity with that row's id as sybookid.
 */
package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookCateActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.MoreBookActivity;
import com.cydavel.ccreading.reader.data.BookCategory;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A category's and a topic's book lists, paged by pulling up. */
public class StoreListTest extends StoreTestBase {

    /** The ids of /book/bookstack's page for a category, as the server lists them. */
    private static List<String> categoryIds(String category) throws Exception {
        // Asks for page 1 of 10 books with booksex "4" and reads content.pageinfo.list; getLong
        // followed by string concatenation turns 1001 into "1001", the form shownIds returns.
        JSONArray list = new JSONObject(fetch(server.url() + "/book/bookstack", null, "type", category, "pageNum", "1",
                "pageSize", "10", "booksex", "4")).getJSONObject("content").getJSONObject("pageinfo").getJSONArray("list");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            ids.add("" + list.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    @Test
    public void categoryListsItsBooksSaysNoMoreAtTheEndAndOpensABook() throws Exception {
        // The screen opens on the first category in the list, so the expected ids come from that
        // one; the second only fills the category strip.
        ArrayList<BookCategory> cates = new ArrayList<BookCategory>();
        cates.add(new BookCategory("3", "武侠"));
        cates.add(new BookCategory("5", "科幻"));
        BookCateActivity cate = Robolectric.buildActivity(BookCateActivity.class,
                new Intent().putExtra("smallcate", cates).putExtra("booksex", 1)).setup().get();
        ListView list = (ListView) cate.findViewById(R.id.book_list_view);
        // Rows arrive from the server later, so the comparison waits until the adapter has at
        // least one.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        List<String> expected = categoryIds("武侠");
        assertEquals(expected, shownIds(list));
        assertEquals("分类", text(cate, R.id.header_title));
        assertTrue(cate.findViewById(R.id.cate_expand_tv).isShown());

        PullToRefreshScrollView pull = (PullToRefreshScrollView) cate.findViewById(R.id.pull_refresh_scroll_view);
        // The first page already held every book of the category, so the pull finds nothing more:
        // the toast appears, refreshing stops and the rows stay as they were.
        pullUp(pull);
        assertTrue(pull.isRefreshing());
        waitForToast("亲,没有更多的分类图书啦！");
        assertFalse(pull.isRefreshing());
        assertEquals(expected, shownIds((ListView) cate.findViewById(R.id.book_list_view)));

        // A null view is enough because the click handler reads only the position.
        list.performItemClick(null, 0, 0);
        assertEquals(expected.get(0), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }

    @Test
    public void topLabelListsTheBooksOfItsName() throws Exception {
        // With isTop set, the list is the books of the label's name, matching categoryIds for that
        // name, and the header shows the name.
        BookCateActivity cate = Robolectric.buildActivity(BookCateActivity.class, new Intent()
                .putExtra("isTop", true).putExtra("topLableId", "7").putExtra("topLableName", "悬疑")).setup().get();
        ListView list = (ListView) cate.findViewById(R.id.book_list_view);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(categoryIds("悬疑"), shownIds(list));
        assertEquals("悬疑", text(cate, R.id.header_title));
    }

    @Test
    public void topicListsItsBooksPageByPageAndOpensABook() throws Exception {
        MoreBookActivity more = Robolectric.buildActivity(MoreBookActivity.class,
                new Intent().putExtra("moretitle", "热门推荐").putExtra("mType", "hot")).setup().get();
        ListView list = (ListView) more.findViewById(R.id.more_book_listview);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // The topic list pages six books at a time, so page 1 is asked with pageSize 6.
        assertEquals(serverIds("/mx/more.htm", "mType", "hot", "pageNo", "1", "pageSize", "6"), shownIds(list));
        assertEquals("热门推荐", text(more, R.id.more_title));

        PullToRefreshScrollView pull = (PullToRefreshScrollView) more.findViewById(R.id.more_pull_refresh_list);
        int shown = list.getAdapter().getCount();
        // Page 2 is fetched before the pull so the test knows whether to expect more rows or the
        // "no more books" toast.
        List<String> next = serverIds("/mx/more.htm", "mType", "hot", "pageNo", "2", "pageSize", "6");
        pullUp(pull);
        assertTrue(pull.isRefreshing());
        if (next.isEmpty()) {
            waitForToast("亲,没有更多的图书啦！");
        } else {
            idleUntil(() -> list.getAdapter().getCount() > shown);
            // New rows are appended after those already shown: with 6 shown and 3 more, subList(6,
            // 9) must equal page 2.
            assertEquals(next, shownIds(list).subList(shown, list.getAdapter().getCount()));
        }
        assertFalse(pull.isRefreshing());

        // Position 1 checks that the tapped row, not always the first, decides the id passed on.
        list.performItemClick(null, 1, 1);
        assertEquals(shownIds(list).get(1), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }
}
