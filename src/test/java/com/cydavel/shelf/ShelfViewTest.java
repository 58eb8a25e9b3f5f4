/*
 * Drives the main screen's shelf tab under Robolectric through the ShelfTestBase helpers.
 * openShelf launches the screen and waits for a tile count, and titles, tile and mark read what
 * the grid draws. setChangeTime and column reach into the local shelf table directly, and the
 * tests pause and resume the controller so the shelf picks up rows changed under it. The
 * "bookrack_first" preference tells whether the default shelf was received. Every count given to
 * openShelf includes the trailing "+" tile, so 4 means three books.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.ui.SearchBookActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The shelf (order, marks, badges, the "+" tile, the help overlay) and the default shelf. */
public class ShelfViewTest extends ShelfTestBase {

    /**
     * Formats the moment the given number of days before now as yyyyMMddHHmmss, the form the tests
     * write to changetime. 86400000 is the milliseconds in a day, and the L suffix keeps the
     * product long: for 25 days it is 2,160,000,000, which would overflow an int.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void firstLaunchShowsDefaultShelfNewestFirstWithMarksBadgesAndSearchTile() throws Exception {
        // Four tiles are the three default books plus "+", so the default shelf has arrived and
        // the assertion after it expects that arrival to be recorded in the preference.
        ActivityController<SlidingMenuActivity> controller = openShelf(4);
        assertTrue(prefs.getBoolean("bookrack_first", false));
        // Last read: 1001 now, 1003 ten days ago, 1002 twenty days ago (server updates: 40, 2 and 1 days ago).
        setChangeTime("1001", daysAgo(0));
        setChangeTime("1003", daysAgo(10));
        setChangeTime("1002", daysAgo(20));
        // The pause and resume let the shelf show the changetime values just written; the expected
        // titles follow those read times, newest first.
        controller.pause().resume();
        SlidingMenuActivity activity = controller.get();
        assertEquals(Arrays.asList("青瓦巷的雨", "剑起青萍", "星港守夜人"), titles(activity));
        // The status reply marks books updated since they were last read.
        idleUntil(() -> tile(activity, 1).findViewById(R.id.iv_update).getVisibility() == View.VISIBLE);
        // By the times in the comment above, tile 0 was read after its update 40 days ago and has
        // no badge, while tiles 1 and 2 were last read 10 and 20 days ago, before updates 2 and 1
        // days ago.
        assertEquals(View.VISIBLE, tile(activity, 2).findViewById(R.id.iv_update).getVisibility());
        assertEquals(View.GONE, tile(activity, 0).findViewById(R.id.iv_update).getVisibility());
        // Marks are compared by the resource id each drawable was created from: the first book has
        // the finished mark, the second the serialising one.
        assertEquals(R.drawable.new_serialize_mark_finish, mark(activity, 0));
        assertEquals(R.drawable.new_serialize_mark, mark(activity, 1));
        // The last tile is "+" and opens search.
        View plus = tile(activity, 3);
        assertEquals(View.VISIBLE, plus.findViewById(R.id.add_book).getVisibility());
        assertEquals(View.INVISIBLE, plus.findViewById(R.id.brack_book_name).getVisibility());
        // Position 3 is the last tile of four, the "+" tile.
        tap(activity, 3);
        Intent search = started(SearchBookActivity.class);
        assertTrue(search.getStringExtra("url").endsWith("/book/searchpop"));
    }

    /**
     * Returns the resource id the tile's state image was inflated from, through Robolectric's
     * drawable shadow, so tests compare ids rather than images.
     */
    private static int mark(SlidingMenuActivity activity, int position) {
        ImageView state = (ImageView) tile(activity, position).findViewById(R.id.brack_book_state);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpOverlayShowsUntilTappedOnce() throws Exception {
        SlidingMenuActivity first = openShelf(4).get();
        View help = first.findViewById(R.id.bookrack_page_helpers);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        // A fresh launch shows the overlay hidden, so the single tap must be kept outside the
        // activity that received it.
        SlidingMenuActivity second = openShelf(4).get();
        assertEquals(View.GONE, second.findViewById(R.id.bookrack_page_helpers).getVisibility());
    }

    @Test
    public void defaultShelfComesOnceAndIsAskedAgainAfterAFailedFirstLaunch() throws Exception {
        // Offline, only the "+" tile appears; the 300 ms idle gives any late reply time to add
        // books before the count is checked, and the preference stays false.
        offline();
        SlidingMenuActivity offlineLaunch = openShelf(1).get();
        idleFor(300);
        assertEquals(1, grid(offlineLaunch).getAdapter().getCount());
        assertFalse(prefs.getBoolean("bookrack_first", false));
        online();
        // Back online, the next launch asks again and gets the three default books.
        SlidingMenuActivity activity = openShelf(4).get();
        // A book removed from the shelf doesn't come back on the next launch.
        menu(activity, "星港守夜人", 1);
        // The wait for two titles shows that row 1 of the long-press menu removes the book.
        idleUntil(() -> titles(activity).size() == 2);
        // Three tiles are two books plus "+", and the 500 ms idle leaves time for a returning
        // default shelf to show before the titles are compared.
        SlidingMenuActivity again = openShelf(3).get();
        idleFor(500);
        // The titles are sorted because only which books remain is checked here, not their order.
        assertEquals(Arrays.asList("剑起青萍", "青瓦巷的雨"), sorted(titles(again)));
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static java.util.List<String> sorted(java.util.List<String> titles) {
        java.util.Collections.sort(titles);
        return titles;
    }

    @Test
    public void shelfOfAVersion1DatabaseTakesBooksAfterTheUpgrade() throws Exception {
        // Creates a version 1 database holding only three columns, so addLocal, going through the
        // helper, must first upgrade it; the addShelf value of "1" shows the upgrade added that
        // column.
        SQLiteDatabase old = app().openOrCreateDatabase("goodlook_bookrack.db", 0, null);
        old.execSQL("create table goodlook_reader_shujia(_id integer primary key, name text, bookid text)");
        old.setVersion(1);
        old.close();
        addLocal("1001", "青瓦巷的雨", "", 0);
        assertEquals("1", column("1001", "addShelf"));
    }
}
