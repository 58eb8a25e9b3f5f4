/*
 * Tests keeping the local shelf table in step with the account's shelf on the server. A locally
 * added book has sync "0" until it is uploaded, then "1". Opening or resuming the shelf while
 * signed in uploads such books and pulls in the account's books, and a resume also refreshes each
 * book's status from the server. pause().resume() on the ActivityController is the trigger used to
 * run these steps again.
 */
package com.cydavel.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The shelf kept in step with the account's shelf, and the books' status refresh. */
public class ShelfSyncTest extends ShelfTestBase {

    @Test
    public void signedInShelfSendsItsUnsyncedBooksAndTakesTheAccountsShelf() throws Exception {
        signIn();
        // A local book that has not been sent yet, so its sync column is "0".
        addLocal("1005", "山海食堂", "0", 0);
        call("/book/collection", token, "bookid", "1006", "type", "2", "phone", phone);
        // default shelf (3) + the local book + the account's book + "+"
        ActivityController<SlidingMenuActivity> controller = openShelf(6);
        assertTrue(titles(controller.get()).contains("雾中灯塔"));
        // After opening, the local book is marked as synced and is on the server shelf.
        assertEquals("1", column("1005", "sync"));
        assertTrue(serverShelf().contains("1005"));
        // A book added on another device shows when the shelf comes back.
        call("/book/collection", token, "bookid", "1004", "type", "2", "phone", phone);
        // Resuming runs the sync again, so the book added on the server appears.
        controller.pause().resume();
        idleUntil(() -> titles(controller.get()).contains("药铺小掌柜"));
    }

    @Test
    public void signedOutShelfSendsNothingUntilSignedIn() throws Exception {
        addLocal("1005", "山海食堂", "0", 0);
        ActivityController<SlidingMenuActivity> controller = openShelf(5);
        // Gives a 500 ms window in which an upload would have happened; signed out, sync stays
        // "0".
        idleFor(500);
        assertEquals("0", column("1005", "sync"));
        signIn();
        // Signing in while the shelf is open, then resuming, uploads the waiting book.
        controller.pause().resume();
        idleUntil(() -> "1".equals(column("1005", "sync")));
        assertTrue(serverShelf().contains("1005"));
    }

    @Test
    public void statusRefreshMarksABookTheServerChangedAndStoresItsNewState() throws Exception {
        ActivityController<SlidingMenuActivity> controller = openShelf(4);
        SlidingMenuActivity activity = controller.get();
        int book = position(activity, "星港守夜人");
        assertEquals("0", column("1002", "state"));
        server.finishBook(1002);
        // The server marks 1002 as finished; the resume stores state "1" and shows the update
        // badge on that tile only.
        controller.pause().resume();
        idleUntil(() -> "1".equals(column("1002", "state")));
        idleUntil(() -> tile(activity, book).findViewById(R.id.iv_update).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tile(activity, position(activity, "剑起青萍")).findViewById(R.id.iv_update)
                .getVisibility());
        // Another resume rebinds the tiles, and the state image is checked by the drawable
        // resource it was made from.
        controller.pause().resume();
        ImageView state = (ImageView) tile(activity, position(activity, "星港守夜人")).findViewById(R.id.brack_book_state);
        assertEquals(R.drawable.new_serialize_mark_finish, Shadows.shadowOf(state.getDrawable()).getCreatedFromResId());
    }
}
