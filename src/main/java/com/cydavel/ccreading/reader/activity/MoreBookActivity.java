/*
 * Shows a paged list of books for the type and title passed in the launching intent. The first
 * page is requested in onCreate, and later pages when the user pulls up from the bottom of the
 * scroll view. Both paths start a MoreBooksTask on a new thread with the same handler and the same
 * parameter set. The handler parses the JSON reply on the main thread, appends entries to books
 * (the adapter's backing list) and advances pageNo, which the next request reads. Tapping a row
 * opens that book's info screen by its id.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.adapter.BookListAdapter;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.task.MoreBooksTask;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreBookActivity extends BaseContextActivity implements
		View.OnClickListener {

	private PullToRefreshScrollView pullRefreshList;
	private MyListView bookListView;
	private String mType;
	private Button backButton;
	private BookListAdapter adapter;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * Next page to request; starts at 1 and is raised only after a page has been appended, so a
	 * failed or no-more reply makes the next pull ask for the same page again.
	 */
	private int pageNo = 1;
	private MessageHelper toastUtil = null;
	private int pageSize = 6;
	private TextView titleView;
	private String moreTitle;
	/**
	 * Same list object handed to BookListAdapter, so adding here and then calling
	 * notifyDataSetChanged is how new rows appear.
	 */
	private ArrayList<BookInfo> books = new ArrayList<BookInfo>();

	// Appends the next page of books, or reports that there are no more pages
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops replies that arrive after the activity has started closing, so no views or
			// toasts are touched then.
			if (isFinishing())
				return;
			// what 1 carries the reply body as a String in obj; any other what is shown as a
			// network failure.
			switch (msg.what) {
			case 1:
				try {
					JSONObject reply;
					JSONObject content;
					reply = new JSONObject((String) msg.obj);
					JSONObject head = reply.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						content = reply.getJSONObject("content");
						// Example: with totalPage 3, after pages 1 to 3 are loaded pageNo is 4, so
						// the next pull shows the no-more message and pageNo stays 4.
						if (pageNo > content.getInt("totalPage")) {
							toastUtil.showMessage("\u4eb2,\u6ca1\u6709\u66f4\u591a\u7684\u56fe\u4e66\u5566\uff01");
						} else {
							JSONArray array = content.getJSONArray("result");
							BookInfo info;
							for (int i = 0; i < array.length(); i++) {
								info = new BookInfo();
								info.setCoverName(array.getJSONObject(i)
										.getString("coverName"));
								// bookId is read as a long and stored as its decimal text, e.g.
								// 1024 becomes "1024".
								info.setBookId("" + array.getJSONObject(i)
										.getLong("bookId"));
								info.setBookName(array.getJSONObject(i)
										.getString("bookName"));
								info.setAuthorName(array.getJSONObject(i)
										.getString("authorName"));
								info.setSumClick(array.getJSONObject(i)
										.getString("sumClick"));
								info.setIntro(array.getJSONObject(i).getString(
										"intro"));
								books.add(info);
							}
							pageNo++;
							adapter.notifyDataSetChanged();
							// Clicks index books by row position, which matches the order entries
							// were appended.
							bookListView
									.setOnItemClickListener(new BookItemClickListener());
						}
					} else {
						toastUtil.showMessage(head.getString("desc"));
					}
					// Ends the pull indicator for the success, no-more and server-error replies;
					// the catch and default branches end it for their paths too.
					pullRefreshList.onRefreshComplete();
				} catch (JSONException e) {

					e.printStackTrace();
					pullRefreshList.onRefreshComplete();
				}
				break;
			default:
				toastUtil.showMessage("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!");
				pullRefreshList.onRefreshComplete();
				break;
			}
		}
	};

	private void initViews() {
		Intent intent = this.getIntent();
		moreTitle = intent.getStringExtra("moretitle");
		this.mType = intent.getStringExtra("mType");
		backButton = (Button) this.findViewById(R.id.more_back);
		backButton.setOnClickListener(this);
		toastUtil = new MessageHelper(this);
		titleView = (TextView) this.findViewById(R.id.more_title);
		pullRefreshList = (PullToRefreshScrollView) this
				.findViewById(R.id.more_pull_refresh_list);
		// Only a pull past the end of the list triggers onRefresh, which is used here to load the
		// next page.
		pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		bookListView = (MyListView) this.findViewById(R.id.more_book_listview);
		pullRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Built at pull time, so it carries the current pageNo.
						ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
						params.put(
								"CDId",
								ChannelUtils.getChannelId(MoreBookActivity.this,
										"Dream_Reader_CHANNELID"));
						params.put("mType", mType);
						params.put("pageNo", pageNo + "");
						params.put("pageSize", pageSize + "");
						new Thread(new MoreBooksTask(MoreBookActivity.this,
								handler, params)).start();
					}
				});
		requestQueue = Volley.newRequestQueue(this);
		// Cover images load through Volley's ImageLoader, with an in-memory ImageLruCache in front
		// of the request queue.
		imageLoader = new ImageLoader(requestQueue, new ImageLruCache());
		titleView.setText(moreTitle);
		adapter = new BookListAdapter(imageLoader, books, this, bookListView);
		bookListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	class BookItemClickListener implements AdapterView.OnItemClickListener {

		public BookItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String bookId = books.get(position).getBookId();
			ReaderLauncher.openBookInfo(MoreBookActivity.this, bookId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_book);
		// Must run before the first request, because the handler uses the adapter, toastUtil and
		// pullRefreshList that initViews creates.
		initViews();
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId",
				ChannelUtils.getChannelId(MoreBookActivity.this,
						"Dream_Reader_CHANNELID"));
		params.put("mType", mType);
		params.put("pageNo", pageNo + "");
		params.put("pageSize", pageSize + "");
		new Thread(new MoreBooksTask(this, handler, params)).start();
	}
}
