package com.cydavel.store;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.VipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** J67: the VIP screen's free books, four covers a page, a cover opening its book. */
public class StoreVipBooksTest extends StoreTestBase {

    @Test
    public void freeBooksShowTheirCoversAndACoverOpensItsBook() throws Exception {
        List<String> ids = serverIds("/vipFreeBooks.htm");
        assertEquals(5, ids.size());
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        idleUntil(() -> vip.findViewById(R.id.vip_book_lay).getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) vip.findViewById(R.id.vip_book_pager);
        View first = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        Fragment second = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);

        ImageView cover = (ImageView) first.findViewById(R.id.vip_book_iv_4);
        idleUntil(() -> cover.getDrawable() != null);
        cover.performClick();
        assertEquals(ids.get(3), started(BookInfoActivity.class).getStringExtra("sybookid"));

        // The fifth book alone on the second page; its other places stay empty.
        View page = second.getView();
        ImageView fifth = (ImageView) page.findViewById(R.id.vip_book_iv_1);
        idleUntil(() -> fifth.getDrawable() != null);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.vip_book_iv_2).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.vip_book_iv_4).getVisibility());
        fifth.performClick();
        assertEquals(ids.get(4), started(BookInfoActivity.class).getStringExtra("sybookid"));
    }
}
