/*
 * Shows a book's comments page by page and lets a logged-in user post one. Each request builds a
 * parameter map (channel value, book id from the intent, page data) and runs a CommentListTask or
 * MakeCommentsTask on a new thread. The result is posted back to listHandler or submitHandler,
 * which run on the main thread and update the views. listHandler appends parsed Comment objects to
 * the comments list shared with the adapter and advances pageNo, so every pull from the bottom
 * asks for the next page.
 */
package com.cydavel.ccreading.reader.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.ccreading.reader.adapter.CommentAdapter;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.task.CommentListTask;
import com.cydavel.ccreading.reader.task.MakeCommentsTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseContextActivity implements
		View.OnClickListener {
	private EditText commentEditText;
	private Button backButton;
	private LinearLayout commentButtonLayout;
	private MyListView commentListView;
	private TextView commentCountText;
	private PrefsHelper preferenceHelper;
	private PullToRefreshScrollView pullRefreshView;
	/**
	 * Backing list of the adapter; rows are only appended here, never cleared, so each loaded page
	 * extends what is shown.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * One-based number of the next page to request; it rises only after a page has been parsed, so
	 * a failed load asks for the same page again on the next pull.
	 */
	private int pageNo = 1;
	private CommentAdapter commentAdapter;
	private int pageSize = 4;
	private MessageHelper messageHelper = null;

	private String bookId;


	/**
	 * Loading dialog shown while a post is in flight; submitHandler dismisses it once the result
	 * arrives.
	 */
	private Dialog submitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment_layout);
		// initViews reads bookId from the intent, so it must run before the parameters are built;
		// ConcurrentHashMap refuses null values, so put throws if the intent carries no sybookid.
		initViews();

		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", ChannelUtils.getValue(this, "Dream_Reader_CHANNELID"));
		params.put("bookId", bookId);
		params.put("pageNo", ""+pageNo);
		params.put("pageSize", ""+pageSize);

		Thread thread = new Thread(new CommentListTask(CommentActivity.this,
				listHandler, params));
		thread.start();
	}

	private void initViews() {
		bookId = getIntent().getStringExtra("sybookid");
		messageHelper=new MessageHelper(this);
		submitDialog = messageHelper.createLoadingDialog("提交评论中");
		preferenceHelper = new PrefsHelper(CommentActivity.this);
		commentEditText = (EditText) findViewById(R.id.my_comment_edittext);
		backButton = (Button) findViewById(R.id.comment_back);
		commentButtonLayout = (LinearLayout) findViewById(R.id.comment_button);
		commentCountText = (TextView) findViewById(R.id.comment_text_num);
		pullRefreshView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
		// Only pulling past the bottom triggers a refresh, which this screen uses as "load more".
		pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		commentAdapter = new CommentAdapter(comments, CommentActivity.this);
		commentListView = (MyListView) findViewById(R.id.comment_listview);
		commentListView.setAdapter(commentAdapter);

		// Repeats the first-page request from onCreate with the current pageNo, which listHandler
		// has already advanced.
		pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
				params.put("CDId", ChannelUtils.getValue(
						CommentActivity.this, "Dream_Reader_CHANNELID"));
				params.put("bookId", bookId);
				params.put("pageNo", ""+pageNo);
				params.put("pageSize", ""+pageSize);
					Thread  thread = new Thread(new CommentListTask(CommentActivity.this,
							listHandler, params));
					thread.start();
				
				
			}
		});
		backButton.setOnClickListener(this);
		commentButtonLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_back:
			finish();
			break;
		case R.id.comment_button:// 提交评论
			// A missing or empty stored token counts as not logged in; the user is sent to
			// LoginActivity and nothing is submitted.
			if (preferenceHelper.getString("token", "")
					.equals("")) {// 判断是否登录成功

				startActivity(new Intent(CommentActivity.this,
						LoginActivity.class));

			} else {
				// Whitespace-only input is rejected here, and the same trimmed text is what gets
				// sent.
				if (ResponseUtils.isNotEmpty(commentEditText
						.getText().toString().trim())) {
					submitDialog.show();
					ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
					params.put("bookId", bookId);
					params.put(
							"text",
							commentEditText.getText().toString()
									.trim());
					params.put("CDId", ChannelUtils.getValue(
							CommentActivity.this, "Dream_Reader_CHANNELID"));
					Thread thread = new Thread(new MakeCommentsTask(
							CommentActivity.this, submitHandler, params));
					thread.start();
				} else {
					messageHelper.showMessage("评论不能为空,请填加评论再提交^_^");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the main thread, so its messages are handled there. what 1 carries the response
	 * string in obj; any other value is treated as a network failure. The isFinishing check skips
	 * all view updates once the activity is closing.
	 */
	Handler listHandler = new Handler() {// 加载评论
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isFinishing()) {
				switch (msg.what) {
				case 1:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						JSONObject head = json.getJSONObject("head");
						String flag = head.getString("flag");
						// A head flag of "0" means success; otherwise the server's desc text is
						// shown.
						if (flag.equals("0")) {
							JSONObject body = json.getJSONObject("content");
							commentCountText.setText("共"
									+ body.getInt("totalNum") + "条评论");
							// With totalPage 3, pages 1 to 3 are appended and pageNo reaches 4;
							// the next pull finds 4 > 3 and only shows the "no more" message.
							if (pageNo <= body.getInt("totalPage")) {
								JSONArray results = body.getJSONArray("result");
								for (int i = 0; i < results.length(); i++) {
									Comment comment = new Comment();
									comment.setUserName(results.getJSONObject(i)
											.getString("userName"));
									comment.setPraise(results.getJSONObject(i)
											.getInt("praise"));
									comment.setUserSex(results.getJSONObject(i)
											.getInt("userSex"));
									comment.setCommentTime(results.getJSONObject(i)
											.getString("comtTime"));
									comment.setCommentText(results.getJSONObject(i)
											.getString("comtText"));
									LogUtil.log("userId"+results.getJSONObject(i)
											.getLong("userId"));
									comment.setUserId(""+results.getJSONObject(i)
											.getLong("userId"));

									comments.add(comment);

								}
								// Advanced after the whole page is appended, then the adapter is
								// told to redraw the grown list.
								pageNo++;
								commentAdapter.notifyDataSetChanged();

							} else {
								messageHelper.showMessage("亲,没有更多的评论啦！");
							}
						} else {
							messageHelper.showMessage(head.getString("desc"));
						}
						// Every branch ends the refresh so the pull indicator does not stay
						// spinning.
						pullRefreshView.onRefreshComplete();
					} catch (JSONException e) {
						e.printStackTrace();
						pullRefreshView.onRefreshComplete();
					}
					break;
				default:
					messageHelper.showMessage("网络连接失败，请稍后再试!");
					pullRefreshView.onRefreshComplete();
					break;
				}
			}
		}
	};

	/**
	 * Reports the post result only as a message; the comment list is not reloaded. The dialog is
	 * dismissed on success, a failure flag, a parse error and a network failure alike.
	 */
	Handler submitHandler = new Handler() {// 提交评论
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.log("查看"+msg.obj);
			
			if (!isFinishing()) {
				switch (msg.what) {
				case 1:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						JSONObject head = json.getJSONObject("head");
						LogUtil.log("登录:"+
								head.getString("flag"));
						if (head.getString("flag").equals("0")) {
							messageHelper.showMessage("评论提交成功!");
						} else {
							messageHelper.showMessage("评论提交失败!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Placed after the try so the dialog closes even when the response is not
					// valid JSON.
					submitDialog.dismiss();
					break;
				default:
					submitDialog.dismiss();
					messageHelper.showMessage("网络连接失败，请稍后再试!");
					break;
				}
			}
		}
	};

}
