/*
 * Covers the ranking tab of the main screen and the older BookRankActivity, comparing each list
 * shown with the ids the test server's /ranking.htm returns for the same rankType and type or
 * sexType. Each test first sends 200 clicks for one book through /book/addClick.htm, so that the
 * book leads the lists of the current period but not the all-time ones; waits use that book's
 * place to tell when a list has switched period. The period chosen in the spinner is expected to
 * carry across ranking tabs, including lists shown before it changed.
 */
package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.BookRankActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rankings, each listing books in the order the server ranks them. */
public class StoreRankingTest extends StoreTestBase {

    /**
     * Waits until a view with listId exists and its adapter has a row, then looks the view up
     * again, since switching tabs may put a different list view in place.
     */
    private static ListView shownList(android.app.Activity activity, int listId) throws Exception {
        idleUntil(() -> {
            View list = activity.findViewById(listId);
            return list != null && ((ListView) list).getAdapter().getCount() > 0;
        });
        return (ListView) activity.findViewById(listId);
    }

    @Test
    public void rankingTabsAndPeriodsListTheServersOrderAndABookOpensItsDetails() throws Exception {
        // Clicks today put a little read book first in today's list, not in the all-time one.
        for (int i = 0; i < 200; i++) {
            // Two hundred clicks today give this book enough weight to lead today's click list.
            fetch(server.url() + "/book/addClick.htm", null, "id", "1006");
        }
        SlidingMenuActivity main = Robolectric.buildActivity(SlidingMenuActivity.class).setup().get();
        main.findViewById(R.id.main_tab_ranking).performClick();
        ListView list = shownList(main, R.id.ranking_list_view);
        // The opening list must match the server's list for rankType d and type cx.
        assertEquals(serverIds("/ranking.htm", "rankType", "d", "type", "cx"), shownIds(list));
        assertEquals(View.GONE, main.findViewById(R.id.rank_rb_publish).getVisibility());

        main.findViewById(R.id.rank_rb_click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = shownList(main, R.id.ranking_list_view);
        // The click list may still show earlier contents, so the wait for book 1006 on top comes
        // before the comparison.
        idleUntil(() -> "1006".equals(shownIds((ListView) main.findViewById(R.id.ranking_list_view)).get(0)));
        assertEquals(serverIds("/ranking.htm", "rankType", "d", "type", "dj"), shownIds(list));

        ((Spinner) main.findViewById(R.id.period_select_spinner)).setSelection(2);
        idleUntil(() -> !"1006".equals(shownIds((ListView) main.findViewById(R.id.ranking_list_view)).get(0)));
        assertEquals(serverIds("/ranking.htm", "rankType", "z", "type", "dj"), shownIds(list));

        // The monthly-ticket list, opened after the period change, keeps the chosen period.
        main.findViewById(R.id.rank_rb_monthly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView monthly = shownList(main, R.id.ranking_list_view);
        // The monthly-ticket list must load already in period z, with no further spinner change.
        idleUntil(() -> shownIds(monthly).equals(serverIds("/ranking.htm", "rankType", "z", "type", "yp")));

        // Position 2 shows that the tapped row decides the id handed to the details screen.
        monthly.performItemClick(null, 2, 2);
        assertEquals(shownIds(monthly).get(2), started(BookInfoActivity.class).getStringExtra("sybookid"));

        // lists shown before come back with the period chosen since, however often the tabs change
        ((Spinner) main.findViewById(R.id.period_select_spinner)).setSelection(0);
        // Switching between two tabs twice each checks that returning to an earlier list
        // repeatedly still brings it back in the current period.
        for (int tab : new int[] {R.id.rank_rb_hot_sale, R.id.rank_rb_click, R.id.rank_rb_hot_sale, R.id.rank_rb_click}) {
            main.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView clicks = shownList(main, R.id.ranking_list_view);
        idleUntil(() -> "1006".equals(shownIds(clicks).get(0)));
        // Back in period d, book 1006 leads the click list again.
        assertEquals(serverIds("/ranking.htm", "rankType", "d", "type", "dj"), shownIds(clicks));
    }

    @Test
    public void oldRankingScreenListsEachPeriodsTab() throws Exception {
        // These clicks fall in the current week, so the book leads the week's list but not the
        // all-time one.
        for (int i = 0; i < 200; i++) {
            fetch(server.url() + "/book/addClick.htm", null, "id", "1005");
        }
        BookRankActivity rank = Robolectric.buildActivity(BookRankActivity.class, new Intent()
                .putExtra("title", "男生榜").putExtra("sexType", "1")).setup().get();
        TabHost tabs = (TabHost) rank.findViewById(R.id.tabHost_rank);
        // Tab indexes 0, 1 and 2 map to rankType w, m and z, each asked with the sexType "1" from
        // the intent.
        String[] periods = {"w", "m", "z"};
        for (int i = 0; i < periods.length; i++) {
            tabs.setCurrentTab(i);
            assertEquals(i, tabs.getCurrentTab());
            // The current tab's content view is itself the list.
            ListView list = (ListView) tabs.getCurrentView();
            idleUntil(() -> list.getAdapter().getCount() > 0);
            assertEquals(serverIds("/ranking.htm", "rankType", periods[i], "sexType", "1"), shownIds(list));
        }
        // This week's clicks put the book first of the week, not of all time.
        assertNotEquals("1005", shownIds((ListView) tabs.getCurrentView()).get(0));
        tabs.setCurrentTab(0);
        assertEquals("1005", shownIds((ListView) tabs.getCurrentView()).get(0));
        ListView list = (ListView) tabs.getCurrentView();
        list.performItemClick(null, 0, 0);
        assertEquals(shownIds(list).get(0), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }
}
