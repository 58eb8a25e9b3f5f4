/*
 * Tests the VIP screen's free-book pager against the server's VIP free-book list, which gives the
 * order the covers must follow. The first test goes from a book page's VIP entry: signed out, it
 * starts the login screen; after an account is saved, it opens VipActivity. It then waits for
 * covers to load and checks that clicking a cover starts the book page for that book's id. The
 * other tests feed a page its book list directly and rebuild the screen.
 */
package com.cydavel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.VipActivity;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.fragment.VipBookPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The VIP screen (from the book page's VIP entry), its free books, four covers a page, a cover opening its book. */
public class StoreVipBooksTest extends StoreTestBase {

    /** Whether the cover image has arrived; lets the image loader's batching delay pass. */
    private static boolean coverShown(ImageView cover) {
        // Moves the main looper's clock 100 ms on each call, so delayed messages run; idleUntil
        // repeats this until a drawable is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return cover.getDrawable() != null;
    }

    @Test
    public void freeBooksShowTheirCoversAndACoverOpensItsBook() throws Exception {
        List<String> ids = serverIds("/vipFreeBooks.htm");
        // Five to seven books put books one to four on the first page and leave the fourth place
        // of the second page empty; eight would fill it.
        assertTrue("the seeded VIP books fill the first page and part of the second", ids.size() > 4 && ids.size() < 8);
        // The book page's VIP entry asks a signed-out reader to log in first.
        BookInfoActivity details = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent().putExtra("sybookid", ids.get(0))).setup().get();
        // With no saved account this click starts LoginActivity; started() takes that intent off
        // the queue, so later checks see only later starts.
        details.findViewById(R.id.vip_tv).performClick();
        started(LoginActivity.class);
        // The account is written straight to AccountManager with only an open uid, no server
        // login, which is enough for the VIP entry to open VipActivity on the next click.
        AccountManager accounts = AccountManager.getInstance(app());
        UserAccount account = accounts.createAccount("phone");
        account.setFeature("feature_open_uid", "13800000001");
        accounts.saveAccount(account);
        details.findViewById(R.id.vip_tv).performClick();
        VipActivity vip = open(VipActivity.class);
        // The book layout turns visible only once the free-book list has loaded.
        idleUntil(() -> vip.findViewById(R.id.vip_book_lay).getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) vip.findViewById(R.id.vip_book_pager);
        // This needs getItem to return the fragments the pager holds; a fragment that was never
        // added would have no view.
        View first = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        Fragment second = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);

        // The fourth place on the first page holds the fourth book, ids.get(3).
        ImageView cover = (ImageView) first.findViewById(R.id.vip_book_iv_4);
        idleUntil(() -> coverShown(cover));
        cover.performClick();
        assertEquals(ids.get(3), started(BookInfoActivity.class).getStringExtra("sybookid"));

        // The fifth book starts the second page; its last place stays empty.
        View page = second.getView();
        // The first place on the second page holds the fifth book, ids.get(4).
        ImageView fifth = (ImageView) page.findViewById(R.id.vip_book_iv_1);
        idleUntil(() -> coverShown(fifth));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.vip_book_iv_4).getVisibility());
        fifth.performClick();
        assertEquals(ids.get(4), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }

    /**
     * Signs in with an empty token and no server call, builds VipActivity without an intent, and
     * returns once the books show.
     */
    private ActivityController<VipActivity> vipScreen() throws Exception {
        signIn("phone", "13800000001", "");
        ActivityController<VipActivity> vip = Robolectric.buildActivity(VipActivity.class).setup();
        idleUntil(() -> vip.get().findViewById(R.id.vip_book_lay).getVisibility() == View.VISIBLE);
        return vip;
    }

    @Test
    public void pageShowsEachNewListWhole() throws Exception {
        ViewPager pager = (ViewPager) vipScreen().get().findViewById(R.id.vip_book_pager);
        VipBookPageFragment second = (VipBookPageFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        BookInfo book = new BookInfo();
        book.setCoverName(server.url() + "/none.jpg");
        // nCopies returns an immutable list, so it is copied into an ArrayList before it goes to
        // setBooks.
        second.setBooks(new ArrayList<BookInfo>(Collections.nCopies(4, book)));
        assertEquals(View.VISIBLE, second.getView().findViewById(R.id.vip_book_iv_4).getVisibility());
        // An empty list must hide the places the four books had filled, not leave their earlier
        // covers showing.
        second.setBooks(new ArrayList<BookInfo>());
        assertEquals(View.INVISIBLE, second.getView().findViewById(R.id.vip_book_iv_1).getVisibility());
    }

    @Test
    public void screenSurvivesRecreation() throws Exception {
        // Destroys and rebuilds the activity; the test passes if nothing throws.
        vipScreen().recreate();
    }
}
