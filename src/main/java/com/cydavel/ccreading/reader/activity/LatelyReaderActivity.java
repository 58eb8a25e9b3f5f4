/*
 * Shows the user's recently read books page by page and lets each one be reopened. onCreate binds
 * the empty records list to ReadRecordAdapter, sets the pull-to-refresh view to fire only when
 * pulled from the bottom, and loads the first page; each later pull loads the next. loadRecords
 * starts a BookRecordTask on a new thread with the channel id, pageNum and a page size of 10, and
 * handler parses its JSON reply on the main thread, appends the records and advances pageNum.
 * Tapping a row opens the reader at the saved chapter through ReaderLauncher.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.task.BookRecordTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatelyReaderActivity extends BaseContextActivity implements View.OnClickListener{
	/**
	 * One-based page to fetch next; it advances only after a page within the server's page count
	 * is appended.
	 */
	private int pageNum = 1;
	private int initialPage = 1;
	private TextView emptyView;
	private MyListView listView;
	private ImageLoader imageLoader;
	private ReadRecordAdapter adapter;
	private PullToRefreshScrollView pullRefreshView;
	private ArrayList<ReadRecord> records = new ArrayList<ReadRecord>();
	
	private void loadRecords() {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();	
		map.put("CDId", ChannelUtils.getConfigValue(LatelyReaderActivity.this, "Dream_Reader_CHANNELID"));
		map.put("pageNum", pageNum+"");
		map.put("pageSize", "10");
		new Thread(new BookRecordTask(this, handler, map)).start();
	}
	/**
	 * Bound to the thread that creates the activity, so replies are handled where views may be
	 * changed. A what of 1 carries the reply text in obj; any other value counts as a failed
	 * connection.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看"+(String) msg.obj);
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					JSONObject headJson = json.getJSONObject("head");
					String flag = headJson.getString("flag");
					if (flag.equals("0")) {
						JSONObject contentJson = json.getJSONObject("content");
						JSONObject pageinfoJson = contentJson.getJSONObject("pageinfo");
						// Paging stops at the server's "pages" count: with pages = 3, three
						// successful loads leave pageNum at 4, so a fourth pull reaches the else
						// branch, shows the no-more-data toast and does not advance.
						if(pageNum <= pageinfoJson.getInt("pages")) {
							JSONArray recordsJSONArray = pageinfoJson.getJSONArray("list");
							for (int i = 0; i < recordsJSONArray.length(); i++) {
								JSONObject recordJson = recordsJSONArray.getJSONObject(i);
								ReadRecord record = new ReadRecord();
								record.bookId = recordJson.getString("bookid");
								record.bookName = recordJson.getString("bookname");
								record.bookCover = recordJson.getString("bookcover");
								record.catalogueSort = recordJson.getString("cataloguesort");
								record.catalogueName = recordJson.getString("cataloguename");
								record.updateTime = recordJson.getString("updatetime");
								record.createTime = recordJson.getString("createtime");
								// Each record is added before the next is parsed, so a missing key
								// part way through leaves the earlier records of that page in the
								// list while pageNum stays the same.
								records.add(record);
							}
							// A new centered "暂无数据" text view is built on each successful page and
							// set as the list's empty view, replacing the one from the layout.
							emptyView = new TextView(LatelyReaderActivity.this);
							AbsListView.LayoutParams emptyParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							emptyView.setLayoutParams(emptyParams);
							emptyView.setPadding(20, 0, 20, 0);
						    emptyView.setText("暂无数据");  
						    emptyView.setGravity(Gravity.CENTER);
						    emptyView.setTextColor(getResources().getColor(R.color.black));
						    emptyView.setTextSize(12);
						    listView.setAdapter(adapter);
						    listView.setEmptyView(emptyView);
							adapter.notifyDataSetChanged();
							pageNum ++;
						}else {
							// The toast shows only when the reply answers a user pull, not the
							// first load from onCreate.
							if(pullRefreshView.isRefreshing()){
								Toast.makeText(LatelyReaderActivity.this, "无更多数据啦!", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						adapter.notifyDataSetChanged();
						Toast.makeText(LatelyReaderActivity.this, headJson.getString("desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
					Toast.makeText(LatelyReaderActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
				// Called after every outcome of case 1, and in the default case too, so each reply
				// ends the pull indicator.
				pullRefreshView.onRefreshComplete();
				break;
			default:
				adapter.notifyDataSetChanged();
				pullRefreshView.onRefreshComplete();
				Toast.makeText(LatelyReaderActivity.this, "网络连接失败，可上拉刷新重试!", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latelyreader_activity);
		findViewById(R.id.header_back).setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText("最近阅读");
		imageLoader = ((ReaderApplication) getApplication()).getImageLoader();
		listView = (MyListView) findViewById(R.id.latelyreader_list);
		listView.setEmptyView(findViewById(R.id.empty_read_record));
		adapter = new ReadRecordAdapter(records, this);
		listView.setAdapter(adapter);

		pullRefreshView = (PullToRefreshScrollView) this.findViewById(R.id.latelyreader_pull_refresh_list);
		// Only the pull-up gesture at the end of the list triggers a refresh, and its listener
		// requests the next page rather than reloading from page 1.
		pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullRefreshView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
		pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadRecords();
			}
		});
		loadRecords();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 阅读记录
	 *
	 */
	class ReadRecord {
		String bookId;			//书id
		String bookName;		//书名
		String bookCover;		//封面地址
		String catalogueSort;	//章节序号
		String catalogueName;	//章节名称
		String updateTime;		//更新日期
		String createTime;		//创建日期
	}
	
	/**
	 * 阅读记录信息适配器
	 *
	 */
	class ReadRecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ReadRecord> records;	
		/**
		 * Holds the activity's records list itself, so records the handler appends are counted on
		 * the next notifyDataSetChanged.
		 */
		public ReadRecordAdapter(ArrayList<ReadRecord> list, Context context){
			records = list;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final ReadRecord record = records.get(position);
			ReadRecordViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_latelyreader_list_item, null);
				holder = new ReadRecordViewHolder();
				holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.latelyreader_listview_lay);
				holder.coverView = (ImageView)convertView.findViewById(R.id.latelyreader_bookicon_item_iv);
				holder.nameText = (TextView)convertView.findViewById(R.id.latelyreader_list_item_bookname);
				holder.catalogueText = (TextView)convertView.findViewById(R.id.latelyreader_list_item_cataloguename);
				holder.actionText = (TextView)convertView.findViewById(R.id.latelyreader_list_item_action);
				convertView.setTag(holder);
			}else{
				holder = (ReadRecordViewHolder) convertView.getTag();
			}
			// Volley loads the cover into the row's image view; 0 for both resource ids means the
			// listener sets no placeholder or error image.
			imageLoader.get(record.bookCover, ImageLoader.getImageListener(holder.coverView, 0, 0));
			holder.nameText.setText(record.bookName);
			holder.catalogueText.setText(record.catalogueName);
			holder.actionText.setText("继续阅读");
			// The listener is set on every bind, not only on inflate, so a recycled row opens the
			// record it now shows; record is final so the inner class can capture it.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReaderLauncher.openReaderFromSource(LatelyReaderActivity.this, record.bookId, record.bookName, "", record.bookCover, "0", record.catalogueSort, 1, 1);
				}
			});
			return convertView;
		}
		class ReadRecordViewHolder {
			LinearLayout itemLayout;
			ImageView coverView;
			TextView nameText;
			TextView catalogueText;
			TextView actionText;
		}
	}
}
