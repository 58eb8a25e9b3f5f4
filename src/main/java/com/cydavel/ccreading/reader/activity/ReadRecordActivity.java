/*
 * Shows the user's reading history page by page. onCreate requests page 1 through ReadLogTask on a
 * new thread, and pulling up from the bottom requests the next page the same way. The handler
 * parses the JSON reply on the main thread, appends ReadRecord entries to records (which
 * RecordAdapter displays) and advances pageNo. Tapping a row opens that book's info screen.
 */
package com.cydavel.ccreading.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.adapter.RecordAdapter;
import com.cydavel.ccreading.reader.data.ReadRecord;
import com.cydavel.ccreading.reader.task.ReadLogTask;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadRecordActivity extends BaseContextActivity implements
		View.OnClickListener {

	private PullToRefreshScrollView pullRefreshList;
	private MyListView bookListView;
	private RecordAdapter adapter;
	private Button backButton;
	/**
	 * Next page to request; advanced only after a page is appended, so failures and the no-more
	 * reply make the next pull ask for the same page again.
	 */
	private int pageNo = 1;
	private MessageHelper toastUtil = null;
	private int pageSize = 10;
	/**
	 * Same list given to RecordAdapter; appending to it and then notifying is what adds rows.
	 */
	private ArrayList<ReadRecord> records = new ArrayList<ReadRecord>();

	// Appends the next page of read records, or reports that there are no more pages
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ignores replies that arrive while the activity is finishing.
			if (isFinishing())
				return;
			switch (msg.what) {
			case 1:
				try {
					JSONObject reply;
					JSONObject content;
					reply = new JSONObject((String) msg.obj);
					JSONObject head = reply.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						content = reply.getJSONObject("content");
						// Example: with totalPage 2, pageNo is 3 after two loaded pages, so the
						// next pull shows the no-more message and pageNo stays 3.
						if (pageNo > content.getInt("totalPage")) {
							toastUtil.showMessage("\u4eb2,\u6ca1\u6709\u66f4\u591a\u7684\u9605\u8bfb\u8bb0\u5f55\u5566\uff01");
						} else {
							JSONArray array = content.getJSONArray("result");
							ReadRecord record;
							for (int i = 0; i < array.length(); i++) {
								record = new ReadRecord();
								record.setBookName(array.getJSONObject(i)
										.getString("bookName"));
								record.setDate(array.getJSONObject(i).getString(
										"date"));
								// bookId is read as a long and kept as decimal text, which
								// onItemClick later passes to ReaderLauncher.
								record.setBookId(""
										+ array.getJSONObject(i).getLong(
												"bookId"));
								records.add(record);
							}
							// Clicks look up records by row position, which matches the order
							// entries were appended.
							bookListView
									.setOnItemClickListener(new ReadRecordItemClickListener());
							pageNo++;
							adapter.notifyDataSetChanged();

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

	class ReadRecordItemClickListener implements AdapterView.OnItemClickListener {

		public ReadRecordItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String bookId = records.get(position).getBookId();
			ReaderLauncher.openBookInfo(ReadRecordActivity.this, bookId);
		}
	}

	private void initViews() {
		pullRefreshList = (PullToRefreshScrollView) this
				.findViewById(R.id.read_record_pull_refresh_list);
		bookListView = (MyListView) this.findViewById(R.id.read_record_listview);
		// Only a pull past the end triggers onRefresh, which is used here to fetch the next page.
		pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		adapter = new RecordAdapter(records, this);
		backButton = (Button) this.findViewById(R.id.reader_record_back);
		backButton.setOnClickListener(this);
		toastUtil = new MessageHelper(this);
		bookListView.setAdapter(adapter);
		pullRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Built at pull time, so the request carries the current pageNo.
						ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
						params.put("pageNo", "" + pageNo);
						params.put("pageSize", pageSize + "");
						params.put("CDId", ChannelUtils.getChannelId(
								ReadRecordActivity.this,
								"Dream_Reader_CHANNELID"));
						new Thread(new ReadLogTask(ReadRecordActivity.this,
								handler, params)).start();

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reader_record_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_record);
		// Must precede the first request, because the handler uses the adapter, toastUtil and
		// pullRefreshList that initViews creates.
		initViews();
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("pageNo", "" + pageNo);
		params.put("pageSize", pageSize + "");
		params.put("CDId",
				ChannelUtils.getChannelId(ReadRecordActivity.this,
						"Dream_Reader_CHANNELID"));
		new Thread(new ReadLogTask(this, handler, params)).start();
	}

}
