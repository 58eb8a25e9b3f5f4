/*
 * Tests the two comment screens against the server: the paged list and the comments it hands back
 * to the book details, writing with its login, emptiness and emoji limits, and the advice mode
 * that returns edited text. The older CommentActivity screen is checked too, with its own page
 * size and its own messages. Comments are posted straight to the server with token, and totals are
 * read back through total, so assertions allow for comments already on a book.
 */
package com.cydavel.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BookCommentActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.CommentActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.fragment.EmojiPageFragment;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** The comment screens' lists, paging and writing, and the reward advice. */
public class CommentListTest extends BookInfoTestBase {

    /**
     * Reads only totalNum from the first page; the page size of 3 does not limit the count
     * returned.
     */
    private static int total(String bookId) throws Exception {
        return call("/book/commentlist", null, "id", bookId, "pageNum", "1", "pageSize", "3")
                .getJSONObject("content").getInt("totalNum");
    }

    @Test
    public void listsThreeAPageAndHandsTheFirstThreeBackToTheDetails() throws Exception {
        signIn();
        for (int i = 1; i <= 4; i++) {
            call("/book/makecomments", token, "bookid", "1004", "commentmess", "第" + i + "条");
        }
        // The book may already hold comments, so the expected total is read from the server rather
        // than taken as 4.
        int total = total("1004");
        BookInfoActivity details = openBook("1004").get();
        details.findViewById(R.id.info_view_all_comment_tv).performClick();
        Intent started = nextStarted();
        BookCommentActivity comments = Robolectric.buildActivity(BookCommentActivity.class, started).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("共" + total + "条评论", text(comments, R.id.comment_text_num));
        // Comments come newest first: "第4条" heads page one, and after one pull "第1条" is fourth, at
        // index 3.
        assertEquals("第4条", ((Comment) list.getAdapter().getItem(0)).getCommentText());

        pullUp(comments.findViewById(R.id.pull_refresh_list));
        // A second page adds up to three more, so the list reaches six, or total when fewer exist.
        idleUntil(() -> list.getAdapter().getCount() == Math.min(6, total));
        assertEquals("第1条", ((Comment) list.getAdapter().getItem(3)).getCommentText());

        comments.onBackPressed();
        Intent result = shadowOf(comments).getResultIntent();
        // Only the first three comments go back to the details screen, which then shows three rows
        // and the full server total.
        assertEquals(3, ((ArrayList<?>) result.getSerializableExtra("userInfos")).size());
        shadowOf(details).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(3, ((ListView) details.findViewById(R.id.info_comment_list)).getAdapter().getCount());
        assertEquals("" + total, text(details, R.id.comment_num));
        assertEquals("查看全部评论", text(details, R.id.info_view_all_comment_tv));
    }

    @Test
    public void writingNeedsALoginTextAndAtMostTwentyEmoji() throws Exception {
        BookCommentActivity activity = openComments("1005", R.string.commit_comment);
        EditText box = (EditText) activity.findViewById(R.id.book_comment_et);
        View commit = activity.findViewById(R.id.book_comment_commit_tv);
        // A guest's commit is refused and sends the user to LoginActivity.
        box.setText("写得好");
        commit.performClick();
        waitForToast("请登录后再提交！");
        started(LoginActivity.class);

        signIn();
        box.setText("   ");
        commit.performClick();
        // Text of spaces alone counts as empty once logged in.
        waitForToast("评论不能为空,请填写评论后再提交^_^");

        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            tooLong.append('字');
        }
        box.setText(tooLong);
        // 250 characters are cut to the 200 limit, and the tip shows none left.
        assertEquals(200, box.getText().length());
        assertEquals("还可以输入0字", text(activity, R.id.tip_tv));
        String emoji = "<img src=\"emoji/1.gif\" />";
        box.setText(emoji + tooLong);
        // An emoji tag does not count toward the limit, so the tag plus the first 200 characters
        // is kept.
        assertEquals(emoji + tooLong.substring(0, 200), box.getText().toString());

        // emoji come from the emoji pages shown by the switch button; tags don't count toward the 200
        box.setText("好");
        // The cursor goes after "好", so emoji are inserted behind it and the text starts with "好"
        // then the first tag.
        box.setSelection(1);
        activity.findViewById(R.id.expression_iv).performClick();
        // The pause lets the emoji panel attach its page fragments before they are searched.
        idleFor(200);
        GridView firstPage = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only the first emoji page with a view is used.
            if (fragment instanceof EmojiPageFragment && fragment.getView() != null && firstPage == null) {
                firstPage = (GridView) fragment.getView().findViewById(R.id.gridview);
            }
        }
        // Positions 0 to 19 are clicked, then 0 again, for 21 inserts; the tip stays at 199, since
        // only "好" counts against 200.
        for (int i = 0; i < 21; i++) {
            firstPage.performItemClick(firstPage.getAdapter().getView(i % 20, null, firstPage), i % 20, i % 20);
        }
        assertTrue(box.getText().toString().startsWith("好<img src=\"emoji/1.gif\" />"));
        assertEquals("还可以输入199字", text(activity, R.id.tip_tv));
        commit.performClick();
        // More than twenty emoji are refused on commit.
        waitForToast("表情个数超过20个!");
        // Position 20 is clicked once, and the next commit must be accepted.
        firstPage.performItemClick(firstPage.getAdapter().getView(20, null, firstPage), 20, 20);
        commit.performClick();
        waitForToast("评论提交成功!");
        ListView list = (ListView) activity.findViewById(R.id.comment_listview);
        idleUntil(() -> list.getAdapter().getCount() > 0
                && ((Comment) list.getAdapter().getItem(0)).getCommentText().startsWith("好<img"));
        // After a successful post the new comment heads the list and the box is emptied.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void bothScreensEndAPullTheServerRefuses() throws Exception {
        Intent intent = new Intent(app(), CommentActivity.class).putExtra("sybookid", "9999");
        Activity old = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        waitForToast("书籍不存在");
        for (Activity screen : new Activity[] {openComments("9999", R.string.view_all_comment), old}) {
            // Lets the first load finish before pulling, so the refresh seen comes from the pull
            // alone.
            idleUntilWorkersEnd();
            PullToRefreshScrollView pull = (PullToRefreshScrollView) screen.findViewById(R.id.pull_refresh_list);
            pullUp(pull);
            assertTrue(pull.isRefreshing());
            idleUntil(() -> !pull.isRefreshing());
        }
    }

    @Test
    public void adviceModeReturnsTheEditedTextAndAsksBeforeDroppingAChange() throws Exception {
        // noCommentList opens the screen for advice only, and defautAdvice prefills the box.
        Intent intent = new Intent(app(), BookCommentActivity.class).putExtra("sybookid", "1001")
                .putExtra("title", R.string.reward_advice).putExtra("noCommentList", true)
                .putExtra("defautAdvice", "支持作者");
        BookCommentActivity activity = Robolectric.buildActivity(BookCommentActivity.class, intent).setup().get();
        EditText box = (EditText) activity.findViewById(R.id.book_comment_et);
        assertEquals("支持作者", box.getText().toString());
        box.setText("支持作者大大");
        activity.onBackPressed();
        // Leaving after an edit asks for confirmation, and confirming returns the edited text as
        // "advice" and finishes.
        Dialog draft = waitForDialog(R.id.ok);
        draft.findViewById(R.id.ok).performClick();
        assertEquals("支持作者大大", shadowOf(activity).getResultIntent().getStringExtra("advice"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldCommentScreenListsAndPostsWithItsOwnParameters() throws Exception {
        int total = total("1003");
        Intent intent = new Intent(app(), CommentActivity.class).putExtra("sybookid", "1003");
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.comment_listview);
        // The old screen's first page holds up to four comments, not three.
        idleUntil(() -> list.getAdapter().getCount() == Math.min(4, total));
        assertEquals("共" + total + "条评论", text(activity, R.id.comment_text_num));

        activity.findViewById(R.id.comment_button).performClick();
        // Its first comment click, while logged out, starts LoginActivity.
        started(LoginActivity.class);
        signIn();
        activity.findViewById(R.id.comment_button).performClick();
        waitForToast("评论不能为空,请填加评论再提交^_^");
        ((EditText) activity.findViewById(R.id.my_comment_edittext)).setText("旧页面的评论");
        activity.findViewById(R.id.comment_button).performClick();
        waitForToast("评论提交成功!");
        // The post reaches the server: the total grows by one.
        assertEquals(total + 1, total("1003"));
    }
}
