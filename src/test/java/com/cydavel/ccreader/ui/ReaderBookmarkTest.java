/*
 * Tests the reader's bookmarks and its reading position. A bookmark is added on a page, kept
 * across a new reader, listed and jumped to, then deleted in select mode. A book on the shelf
 * reopens at the page where reading stopped. Each reader comes from openAt or open, and the shared
 * controller is torn down before a new one is opened.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.Bookmark;
import com.cydavel.ccreader.util.BookmarkReader;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;

import org.junit.Test;

import java.util.ArrayList;

/** Bookmarks (add, list, jump, keep, delete) and reopening a book where it was left. */
public class ReaderBookmarkTest extends ReaderTestBase {

    @Test
    public void bookmarksAreAddedListedJumpedToKeptAndDeleted() throws Exception {
        BookReaderActivity reader = openAt("1006", "1");
        View flag = reader.findViewById(R.id.reader_bookmark_flag);
        // A tap near the right edge moves to page 2; the current line there is what the bookmark
        // must store as its content.
        tap(reader, 0.9f, 0.5f);
        String line = readerView(reader).getCurLineString();
        tap(reader, 0.5f, 0.5f);
        reader.findViewById(R.id.reader_bookmark_btn).performClick();
        idleFor(100);
        // The flag shows on the bookmarked page, and one bookmark is stored for chapter "1".
        assertEquals(View.VISIBLE, flag.getVisibility());
        ArrayList<Bookmark> stored = BookmarkReader.getBookmarks(reader, "1006");
        assertEquals(1, stored.size());
        assertEquals("1", stored.get(0).chapterId);
        assertEquals(line, stored.get(0).content);
        reader.onBackPressed();
        // Back closes the menu, and a tap near the left edge returns to page 1, which has no
        // bookmark, so the flag hides.
        tap(reader, 0.1f, 0.5f);
        idleFor(100);
        assertEquals(View.GONE, flag.getVisibility());

        // kept: a new reader lists it and jumps to its page
        controller.pause().stop().destroy();
        reader = openAt("1006", "1");
        // The new reader starts on page 1, where reading stopped.
        assertEquals(1, reader.getCurrentPage());
        tap(reader, 0.5f, 0.5f);
        ((GridView) reader.findViewById(R.id.reader_menu_grid)).performItemClick(null, 1, 1);
        ListView list = (ListView) reader.findViewById(R.id.reader_bookmark_lv);
        assertEquals(1, list.getAdapter().getCount());
        // The row shows the date stored with the bookmark.
        assertEquals(stored.get(0).date, rowText(list, 0, R.id.bookmark_time_tv));
        list.performItemClick(null, 0, 0);
        final BookReaderActivity shown = reader;
        // Jumping to the bookmark returns to page 2, where the flag shows again.
        idleUntil(() -> shown.getCurrentPage() == 2);
        idleFor(100);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_bookmark_flag).getVisibility());

        // deleted from the list in select mode
        tap(reader, 0.5f, 0.5f);
        ((GridView) reader.findViewById(R.id.reader_menu_grid)).performItemClick(null, 1, 1);
        // A long press enters select mode, and delete removes the bookmark from storage and from
        // the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        reader.findViewById(R.id.reader_bookmark_delete_btn).performClick();
        assertTrue(BookmarkReader.getBookmarks(reader, "1006").isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reopensWhereReadingStopped() throws Exception {
        // the book is on the shelf, as the book page leaves it
        BookrackDbHelper.getInstance(app()).insertBook("1002", "书1002", "", "9", "作者",
                "2", "1", 1, "", "", "0", 1, 1, 0, "");
        // Chapter "2" is opened, and a tap near the right edge moves to page 2 before the reader
        // is destroyed.
        BookReaderActivity reader = openAt("1002", "2");
        tap(reader, 0.9f, 0.5f);
        assertEquals(2, reader.getCurrentPage());
        controller.pause().stop().destroy();

        // opened from the book page's catalogue button: no chapter given
        reader = open("1002", null, 1, false, true);
        // With no chapter given, the reader goes back to chapter index 1 and page 2 and shows the
        // catalogue panel.
        waitForChapter(reader, 1);
        assertEquals(2, reader.getCurrentPage());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_catalog_panel).getVisibility());
    }
}
