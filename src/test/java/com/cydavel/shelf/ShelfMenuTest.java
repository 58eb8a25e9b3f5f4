/*
 * Tests the shelf grid in SlidingMenuActivity. The menu helper picks a long-press item by index: 0
 * for details, 1 to remove, 2 to clear the shelf. The edit control shows a delete checkbox on each
 * tile, along with a popup that deletes the checked books. openShelf(n) opens the shelf expecting
 * n tiles, and results are checked against local table columns, chapter files under
 * ApiConfig.BOOK_DIR and the account's shelf on the server. A further test makes sure a tile's
 * check follows its book and not the reused view.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;

import org.junit.Test;

import java.io.File;

/** A book's long-press menu (details, remove, clear the shelf) and batch delete in edit mode. */
public class ShelfMenuTest extends ShelfTestBase {

    @Test
    public void menuOpensDetailsRemovesABookEverywhereAndClearsTheShelf() throws Exception {
        signIn();
        // Puts 1002 on the account's shelf and gives it a chapter file on disk, so removal has
        // both a server copy and a folder to delete; the shelf then opens with three books plus
        // the "+" tile.
        call("/book/collection", token, "bookid", "1002", "type", "2", "phone", phone);
        File chapters = new File(ApiConfig.BOOK_DIR, "1002");
        chapters.mkdirs();
        new File(chapters, "1.t").createNewFile();
        SlidingMenuActivity activity = openShelf(4).get();

        // Details: the book's page opens and the book counts as just looked at (no "updated" badge).
        setChangeTime("1001", "20200101000000");
        menu(activity, "青瓦巷的雨", 0);
        Intent details = started(BookInfoActivity.class);
        assertEquals("1001", details.getStringExtra("sybookid"));
        // Change times are yyyyMMddHHmmss digits compared as numbers, so any stamp written on
        // opening details is greater than the old 20200101000000.
        assertTrue(Long.parseLong(column("1001", "changetime")) > 20200101000000L);

        // Remove: the row, the chapter files and the account's copy go.
        menu(activity, "星港守夜人", 1);
        // Removal runs in the background, so the test waits until the grid and the server shelf
        // both lose the book.
        idleUntil(() -> titles(activity).size() == 2 && !serverShelf().contains("1002"));
        // A null column means the book's local row is gone.
        assertNull(column("1002", "bookid"));
        assertFalse(chapters.exists());

        // Clear: every book goes; the "+" tile stays.
        menu(activity, "剑起青萍", 2);
        // Only the "+" tile is left, so the adapter count is 1.
        idleUntil(() -> grid(activity).getAdapter().getCount() == 1);
        assertNull(column("1001", "bookid"));
    }

    @Test
    public void editModeDeletesTheCheckedBooks() throws Exception {
        // Not signed in, so the shelf holds the three default books plus "+".
        SlidingMenuActivity activity = openShelf(4).get();
        View edit = activity.findViewById(R.id.control_shelf);
        // Nothing checked: a hint, and edit mode ends.
        edit.performClick();
        idleFor(100);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, tile(activity, 0).findViewById(R.id.cb_delete).getVisibility());
        // With nothing checked, the popup click shows a hint toast and leaves edit mode.
        popup.getContentView().performClick();
        assertEquals("您未选择任何书籍！", toast());
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, tile(activity, 0).findViewById(R.id.cb_delete).getVisibility());

        edit.performClick();
        idleFor(100);
        ((CheckBox) tile(activity, position(activity, "青瓦巷的雨")).findViewById(R.id.cb_delete)).setChecked(true);
        ((CheckBox) tile(activity, position(activity, "剑起青萍")).findViewById(R.id.cb_delete)).setChecked(true);
        // Deletes the two checked books, leaving one.
        popup.getContentView().performClick();
        idleUntil(() -> titles(activity).size() == 1);
        assertEquals("星港守夜人", titles(activity).get(0));

        // Back leaves edit mode without leaving the screen.
        edit.performClick();
        // onKeyDown returning true means Back was consumed: it ends edit mode and hides the popup,
        // and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recycledTilesShowOnlyTheirOwnCheck() throws Exception {
        SlidingMenuActivity activity = openShelf(4).get();
        activity.findViewById(R.id.control_shelf).performClick();
        idleFor(100);
        // With three books and no sign-in, position 1 is another book and position 3 is the "+"
        // tile; tile 0's checked view is reused for both.
        View view = tile(activity, 0);
        ((CheckBox) view.findViewById(R.id.cb_delete)).setChecked(true);
        // The checked tile's view drawn again for another book, then for the "+" tile.
        assertFalse(((CheckBox) grid(activity).getAdapter().getView(1, view, grid(activity))
                .findViewById(R.id.cb_delete)).isChecked());
        assertEquals(View.GONE, grid(activity).getAdapter().getView(3, view, grid(activity))
                .findViewById(R.id.cb_delete).getVisibility());
        // Only the book checked at position 0 is deleted, so two books remain.
        shadowOf(app()).getLatestPopupWindow().getContentView().performClick();
        idleUntil(() -> titles(activity).size() == 2);
    }
}
