/*
 * Checks that a comment opened from a book's comment list can be liked only when logged in, and
 * only once. The new count is handed back to the list through the activity result and stored on
 * the server. The login state is switched by writing the token into the app's preferences, while
 * server calls use the saved poster token.
 */
package com.cydavel.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookCommentActivity;
import com.cydavel.ccreading.reader.activity.CommentInfoActivity;
import com.cydavel.ccreading.reader.data.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A comment opened from the list takes one like (logged in) and hands the count back to the list. */
public class CommentInfoTest extends BookInfoTestBase {

    private static View likes(ListView list) {
        return list.getAdapter().getView(0, null, list).findViewById(R.id.comment_item_likes);
    }

    @Test
    public void likeNeedsALoginCountsOnceAndComesBackToTheList() throws Exception {
        // The poster's token is kept so it can later be written back into the preferences to log
        // the app in again.
        String poster = null;
        signIn();
        poster = token;
        call("/book/makecomments", poster, "bookid", "1006", "commentmess", "值得一读");
        // Blanking the stored token logs the app out, while the comment just posted stays on the
        // server.
        new com.cydavel.ccreader.codelib.prefs.PrefsHelper(app()).putString("token", "");

        BookCommentActivity comments = openComments("1006", R.string.view_all_comment);
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // Clicking the first row must start CommentInfoActivity with position 0, which is later
        // used to match the result to the row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = started(CommentInfoActivity.class);
        assertEquals(0, started.getIntExtra("position", -1));
        CommentInfoActivity info = Robolectric.buildActivity(CommentInfoActivity.class, started).setup().get();
        ListView one = (ListView) info.findViewById(R.id.comment_info_list);
        Comment comment = (Comment) one.getAdapter().getItem(0);
        assertEquals("值得一读", comment.getCommentText());

        // The first like is refused for want of a token, so the count stays at zero until the
        // token is restored.
        likes(one).performClick();
        waitForToast("请先登录");
        new com.cydavel.ccreader.codelib.prefs.PrefsHelper(app()).putString("token", poster);
        likes(one).performClick();
        waitForToast("点赞成功");
        // The row now shows one like, and a repeat like is refused instead of counting twice.
        assertEquals("1", rowText(one, 0, R.id.comment_item_likes));
        likes(one).performClick();
        waitForToast("已经点过赞了");

        info.onBackPressed();
        // The result from the back press is fed to the list by hand, and the list row's praise
        // becomes 1, matching the server's likes count.
        shadowOf(comments).receiveResult(started, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals(1, ((Comment) list.getAdapter().getItem(0)).getPraise());
        assertEquals(1, call("/book/commentlist", null, "id", "1006", "pageNum", "1", "pageSize", "3")
                .getJSONObject("content").getJSONObject("pages").getJSONArray("list").getJSONObject(0).getInt("likes"));
    }
}
