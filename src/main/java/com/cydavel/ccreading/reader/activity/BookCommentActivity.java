/*
 * Shows one book's comments page by page, and lets the user write a comment or, in a second mode,
 * edit an advice text that is handed back to the caller. initViews reads the intent extras and
 * picks the visible panel. loadComments and submitComment build signed parameter maps and run a
 * task on a new thread. The two Handlers get the results back on the main thread and update the
 * shared comments list and pageNum. pageNum is the next page to fetch: it starts at 1, grows after
 * each loaded page, and goes back to 1 after a successful submit so the list reloads from the top.
 * Leaving returns either the first three comments with the total count, or the edited advice,
 * through setResult.
 */
package com.cydavel.ccreading.reader.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.adapter.CommentAdapter;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.CommentListTask;
import com.cydavel.ccreading.reader.task.MakeCommentsTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.utils.StatsReporter;
import com.cydavel.ccreading.reader.view.EmojiView;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCommentActivity extends BaseContextActivity implements OnClickListener, OnItemClickListener {
    private PullToRefreshScrollView pullRefreshScrollView;
    private ArrayList<Comment> comments = new ArrayList<Comment>();
    private CommentAdapter commentAdapter;
    private MyListView commentListView;
    private TextView commentCountText;
    /**
     * Next page number to request; only the list handler advances it, after a page arrives with
     * flag "0".
     */
    private int pageNum = 1;
    private String bookId;
    private TextView headerTitle;
    private LinearLayout bookCommentLayout;
    private LinearLayout writeCommentLayout;
    private LinearLayout noCommentLayout;
    private Dialog submitDialog;
    private MessageHelper toaster = null;
    private PrefsHelper prefs;
    private int titleResId;
    private EditText commentEditText;
    /**
     * Comments per page sent to the server; saveResult also hands back at most three comments.
     */
    private int pageSize = 3;
    /**
     * Total comment count from the last list response, returned to the caller by saveResult.
     */
    private int totalCount;
    /**
     * Emoji tags counted in the current editor text; recounted on each text change and checked
     * against 20 before a submit.
     */
    private int emojiCount;
    /**
     * True when the caller opens the screen as an advice editor: the commit button returns the
     * text instead of posting it, and leaving with changed text asks about the draft.
     */
    private boolean noCommentList;

    private ImageView expressionImage;
    private KPSwitchPanelLinearLayout emojiPanel;
    private TextView commitText;
    private Dialog draftDialog;
    /**
     * Trimmed editor text taken when leaving, which the draft dialog's ok button returns as
     * "advice".
     */
    private String adviceText;
    /**
     * Starting text from the "defautAdvice" extra; the trimmed editor text is compared with it to
     * decide whether leaving needs the draft dialog.
     */
    private String defaultAdvice;
    private TextView tipText;

    /**
     * Must run after setContentView, because every findViewById here depends on that layout; it
     * also builds commentAdapter before onCreate calls loadComments.
     */
    private void initViews() {
        toaster = new MessageHelper(this);
        submitDialog = toaster.createLoadingDialog("提交评论中");
        prefs = new PrefsHelper(BookCommentActivity.this);
        Intent intent = getIntent();
        bookId = intent.getStringExtra("sybookid");
        titleResId = intent.getIntExtra("title", R.string.view_all_comment);
        noCommentList = intent.getBooleanExtra("noCommentList", false);
        defaultAdvice = intent.getStringExtra("defautAdvice");

        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(titleResId);

        bookCommentLayout = (LinearLayout) findViewById(R.id.book_comment_lay);
        writeCommentLayout = (LinearLayout) findViewById(R.id.write_comment_lay);
        commitText = (TextView) findViewById(R.id.book_comment_commit_tv);
        noCommentLayout = (LinearLayout) findViewById(R.id.noCommentListll);
        commentEditText = (EditText) findViewById(R.id.book_comment_et);

        // Three modes: the "view all" title shows the list with the write button; advice mode
        // prefills and focuses the editor and labels the button "保存"; any other title opens the
        // compose panel directly.
        if (R.string.view_all_comment == titleResId) {
            bookCommentLayout.setVisibility(View.GONE);
            writeCommentLayout.setVisibility(View.VISIBLE);
        } else {
            if (this.noCommentList) {
                this.noCommentLayout.setVisibility(View.GONE);
                commentEditText.requestFocus();
                commentEditText.setText(defaultAdvice);
                // Puts the cursor after the prefilled text; this uses defaultAdvice's length, so
                // advice mode expects that extra to be present.
                commentEditText.setSelection(defaultAdvice.length());
                commitText.setText("保存");
            } else {
                bookCommentLayout.setVisibility(View.VISIBLE);
                writeCommentLayout.setVisibility(View.GONE);
            }
        }
        writeCommentLayout.setOnClickListener(this);


        commentCountText = (TextView) findViewById(R.id.comment_text_num);

        pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
        // Only a pull up at the bottom fires the listener, so each refresh fetches the next page
        // rather than reloading.
        pullRefreshScrollView.setMode(Mode.PULL_FROM_END);
        commentAdapter = new CommentAdapter(this, comments,
                ((ReaderApplication) getApplication()).getImageLoader(), bookId);
        commentListView = (MyListView) findViewById(R.id.comment_listview);
        commentListView.setAdapter(commentAdapter);
        pullRefreshScrollView
                .setOnRefreshListener(new OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        loadComments();
                    }
                });
        commentListView.setOnItemClickListener(this);
        findViewById(R.id.header_back).setOnClickListener(this);
        commitText.setOnClickListener(this);
        tipText = (TextView) this.findViewById(R.id.tip_tv);
        SpannableStringBuilder builder = new SpannableStringBuilder("还可以输入200字");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.light_blue));
        // The prefix "还可以输入" is five characters, so indices 5 to 8 colour just the number "200".
        builder.setSpan(colorSpan, 5, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tipText.setText(builder);
        commentEditText.addTextChangedListener(new TextWatcher() {
            // Watcher state shared across callbacks: textLength is the raw length minus emoji tag
            // lengths, and lastText is the latest text.
            int newLength=0;
            int textLength = 0;
            CharSequence lastText = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s,int start, int before, int count) {
               // Resets the emoji count and records the raw length, tags included;
               // afterTextChanged then takes each tag back off.
               emojiCount=0;
                lastText = s;
                textLength = lastText.length();

            }

            @Override
            public void afterTextChanged(Editable s) {
                // emoji tags do not count toward the 200-character limit
                Matcher m = Pattern.compile("<img.*?/(\\d+)\\.gif.*?/>").matcher(s);
                while (m.find()) {
                    ++emojiCount;
                    String tag = m.group();
                    newLength = textLength - tag.length();
                    textLength = newLength;
                }
                if (textLength > 200) {
                   // Deleting from s inside afterTextChanged fires this watcher again, so the
                   // counts and tip are recomputed for the shortened text. The cut keeps the first
                   // 200 visible characters and the whole tags among them.
                   int end = 200;
                   m.reset();
                   // Each tag that starts before the cut pushes the cut past its full length.
                   // Example: 199 characters, a 30-character tag at 199, then 5 more characters;
                   // end goes 200 to 230, so the tag stays whole and one more visible character is
                   // kept.
                   while (m.find() && m.start() < end) {
                       end += m.group().length();
                   }
                   s.delete(end, s.length());
                }
                // Shows the remaining count, with the blue span sized to its digits: 163 left
                // colours indices 5 to 8, and 5 left colours 5 to 6.
                SpannableStringBuilder builder = new SpannableStringBuilder("还可以输入" + (200 - textLength) + "字");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.light_blue));
                builder.setSpan(colorSpan, 5, String.valueOf(200 - textLength).length() + 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                tipText.setText(builder);
            }
        });


        expressionImage = (ImageView) this.findViewById(R.id.expression_iv);

        ((EmojiView) findViewById(R.id.emojiView)).bind(this, this, expressionImage, commentEditText);
        // The panel comes from EmojiView after bind has wired it to the toggle image and the
        // editor, and it starts hidden.
        emojiPanel = EmojiView.getEmojiPanel();
        emojiPanel.setVisibility(View.GONE);

        // On touch down the image fires its click and takes focus, and the event is consumed; move
        // and up fall through and return false.
        expressionImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.performClick();
                        v.requestFocus();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Builds the leave-with-changes prompt. Cancel discards the edit and closes without a result,
     * and ok returns adviceText under "advice" with RESULT_OK.
     */
    private void showDraftDialog() {
        draftDialog = new Dialog(this, R.style.adviceDraftDialog);
        View view = View.inflate(this, R.layout.advice_draft_layout, null);
        draftDialog.setContentView(view);
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draftDialog.dismiss();
                finish();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draftDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("advice", adviceText);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Tapping outside only dismisses the dialog and leaves the activity open.
        draftDialog.setCanceledOnTouchOutside(true);
        Window window = draftDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        draftDialog.show();
    }

    /**
     * 加载评论
     */
    private void loadComments() {
        // The sign is the MD5 of the channel id, a fixed string and the book id, so pageNum and
        // pageSize are not covered by it. The task reports back through listHandler: what 1
        // carries the JSON string, and any other what is treated as a network failure.
        String cdid = ChannelUtils.getMetaData(BookCommentActivity.this, "Dream_Reader_CHANNELID");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("CDId", cdid);
        params.put("id", bookId);
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "" + pageSize);
        params.put("type", "1");
        params.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER"
                + bookId));
        Thread thread = new Thread(new CommentListTask(this, listHandler, params));
        thread.start();
    }

    /**
     * 提交评论
     */
    private void submitComment() {
        // The loading dialog is shown before the thread starts, and submitHandler dismisses it.
        submitDialog.show();
        String cdid = ChannelUtils.getMetaData(BookCommentActivity.this, "Dream_Reader_CHANNELID");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("CDId", cdid);
        params.put("bookid", bookId);
        // Only the trimmed text is sent, with any emoji tags inside it.
        params.put("commentmess", commentEditText.getText().toString().trim());
        params.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + bookId));
        Thread thread = new Thread(new MakeCommentsTask(this, submitHandler,
                params));
        thread.start();
    }

    /**
     * Puts at most the first three loaded comments in the result, for example 3 of 10, along with
     * totalCount. It does not finish the activity; its callers do that.
     */
    private void saveResult() {
        Intent intent = new Intent();
        if (comments.size() <= 3) {
            intent.putExtra("userInfos", comments);
        } else {
            ArrayList<Comment> userInfos = new ArrayList<Comment>();
            for (int i = 0; i < 3; i++) {
                userInfos.add(comments.get(i));
            }
            intent.putExtra("userInfos", userInfos);
        }
        intent.putExtra("totalNum", totalCount);
        setResult(RESULT_OK, intent);
        Log.v("rdr_dev", "------ onBack -setResult---------");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from onItemClick. The detail screen returns the edited comment and
        // its position, and it replaces the entry in place.
        if (resultCode == RESULT_OK) {
            Bundle bundle;
            switch (requestCode) {
                case 2:
                    bundle = data.getExtras();
                    int position = bundle.getInt("position");
                    Comment comment = (Comment) bundle.getSerializable("comment");
                    comments.set(position, comment);
                    commentAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Does the same as the header back button: in advice mode it finishes directly only if the
     * trimmed text still equals the default; otherwise it returns the list summary.
     */
    @Override
    public void onBackPressed() {
        adviceText = commentEditText.getText().toString().trim();
        if (this.noCommentList) {
            if (!defaultAdvice.equals(adviceText)) {
                showDraftDialog();
            } else {
                finish();
            }
        } else {
            saveResult();
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_comment_commit_tv:
                if (this.noCommentList) {
                    Intent intent = new Intent();
                    // Advice mode returns the untrimmed text, while leaving compares the trimmed
                    // text.
                    intent.putExtra("advice", commentEditText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    LogUtil.log("token"+prefs.getString("token", ""));
                    // An empty stored token means the user is not logged in. The login screen
                    // opens on top, so the user comes back here with the draft kept.
                    if (prefs.getString("token", "").equals("")) {
                        toaster.showToast("请登录后再提交！");
                        startActivity(new Intent(BookCommentActivity.this, LoginActivity.class));
                    } else {
                        if (ResponseUtils.isNotEmpty(commentEditText.getText().toString().trim())) {
                            // emojiCount is the figure from the most recent text change.
                            if (emojiCount > 20) {
                                toaster.showToast("表情个数超过20个!");
                            } else {
                                submitComment();
                            }
                        } else {
                            toaster.showToast("评论不能为空,请填写评论后再提交^_^");
                        }
                    }
                }
                break;
            // The "write comment" bar swaps the list view for the compose panel.
            case R.id.write_comment_lay:
                bookCommentLayout.setVisibility(View.VISIBLE);
                writeCommentLayout.setVisibility(View.GONE);
                break;
            case R.id.header_back:
                adviceText = commentEditText.getText().toString().trim();
                if (this.noCommentList) {
                    if (defaultAdvice.equals(adviceText)) {
                        finish();
                    } else {
                        showDraftDialog();
                    }
                } else {
                    saveResult();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_comment_activity);
        initViews();
        // The first page loads as soon as the views and adapter exist.
        loadComments();
    }

    @Override
    protected void onDestroy() {
        // Closes a draft dialog that is still showing so it does not outlive its activity window.
        if (draftDialog != null && draftDialog.isShowing()) {
            draftDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("bookId", bookId);
        // The position travels to the detail screen and back, so onActivityResult can replace the
        // right comment.
        intent.putExtra("position", position);
        intent.putExtra("comment", comments.get(position));
        intent.setClass(BookCommentActivity.this, CommentInfoActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and can touch views and
     * the comments list.
     */
    Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("纠错---" + msg.obj);
            // Results that arrive after the activity has started finishing are ignored.
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:
                        try {
                            JSONObject resultjson = new JSONObject((String) msg.obj);
                            JSONObject head = resultjson
                                    .getJSONObject("head");
                            String flag = head.getString("flag");
                            // Only flag "0" changes the list; other flags leave it as it is but
                            // still end the refresh below.
                            if (flag.equals("0")) {
                                JSONObject content = resultjson
                                        .getJSONObject("content");
                                JSONObject pages = content
                                        .getJSONObject("pages");
                                totalCount = pages.getInt("total");
                                commentCountText.setText("共"
                                        + pages.getInt("total") + "条评论");
                                // Stops at the last page. Example: with pages = 2, loading pages 1
                                // and 2 leaves pageNum at 3, so the next pull shows the "no more"
                                // toast and changes nothing.
                                if (pageNum <= pages.getInt("pages")) {
                                    JSONArray list = pages
                                            .getJSONArray("list");
                                    // Page 1 clears the list, so the reload after a submit
                                    // replaces the comments instead of appending duplicates.
                                    if (pageNum == 1) {
                                        comments.clear();
                                    }
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject listItem = list
                                                .getJSONObject(i);
                                        Comment data = new Comment(0,
                                                listItem.getString("commentname"),
                                                listItem.getString("commentdate"),
                                                listItem.getString("commentmess"),
                                                listItem.getInt("likes"),
                                                listItem.getString("userid"),
                                                listItem.getString("id"),
                                                listItem.getString("replys"),
                                                listItem.getString("url"), 0, 0,
                                                0);
                                        comments.add(data);
                                    }
                                    pageNum += 1;
                                    commentAdapter.notifyDataSetChanged();
                                } else if (pageNum > 1) {
                                    toaster.showToast("亲,没有更多的评论啦！");
                                }
                            }
                            // Each path ends the pull indicator, including parse errors and
                            // network failures.
                            pullRefreshScrollView.onRefreshComplete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pullRefreshScrollView.onRefreshComplete();
                        }
                        break;
                    default:
                        toaster.showToast("网络连接失败，请稍后再试!");
                        pullRefreshScrollView.onRefreshComplete();
                        break;
                }
            }
        }
    };
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("查看BookCommentActivity+submitHandler" + msg.obj);
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            JSONObject head = json.getJSONObject("head");
                            LogUtil.log("submitHandler+flag" + head.getString("flag"));
                            // On success the editor is cleared, which runs the watcher again, and
                            // the screen switches back to the list. pageNum resets to 1 and the
                            // list reloads. Flag "1" shows the server's desc text, and any other
                            // flag shows a generic failure.
                            if (head.getString("flag").equals("0")) {
                                commentEditText.setText("");
                                toaster.showToast("评论提交成功!");
                                pageNum = 1;
                                headerTitle.setText(R.string.view_all_comment);
                                bookCommentLayout
                                        .setVisibility(View.GONE);
                                writeCommentLayout
                                        .setVisibility(View.VISIBLE);
                                emojiPanel.setVisibility(View.GONE);
                                loadComments();
                            } else if (head.getString("flag").equals("1")) {
                                emojiPanel.setVisibility(View.GONE);
                                toaster.showToast(head.getString("desc"));
                            } else {
                                emojiPanel.setVisibility(View.GONE);
                                toaster.showToast("评论提交失败!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after a parse error as well, so the loading dialog never stays
                        // up after a what 1 result.
                        submitDialog.dismiss();
                        break;
                    default:
                        submitDialog.dismiss();
                        toaster.showToast("网络连接失败，请稍后再试!");
                        break;
                }
            }
        }
    };

    /**
     * Set in onResume and read in onPause to report time spent on the screen, along with 15 and
     * the book id.
     */
    private long resumeTime;

    @Override
    protected void onPause() {
        super.onPause();
        long pauseTime = System.currentTimeMillis();
        StatsReporter.reportStats(this, resumeTime, pauseTime, 15, bookId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }
}
