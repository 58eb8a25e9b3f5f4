/*
 * Loads the user's recharge records from the server page by page and shows them in a list inside a
 * pull-to-refresh scroll view. loadRecords sends the request for pageNum on a worker thread, and
 * the reply comes back as a Message to responseHandler. The handler parses it, appends the records
 * to the shared records list the adapter reads, and advances pageNum only after a page has been
 * appended. The first page loads in onCreate, and each pull from the bottom loads the next.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.adapter.ItemListAdapter;
import com.cydavel.ccreading.reader.task.RechargeRecordTask;
import com.cydavel.ccreading.reader.view.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge record list, 10 records per request; pulling from the bottom appends the next page.
 */
public class CongZhiRecordActivity extends BaseContextActivity implements View.OnClickListener {

	private MyListView listView;
	private RecordAdapter adapter;
	private PullToRefreshScrollView pullRefresh;
	/** 1-based number of the next page to request. */
	private int pageNum = 1;
	private ArrayList<RechargeItem> records = new ArrayList<RechargeItem>();

	/**
	 * Builds the request for page pageNum without changing it, so a request that fails or brings
	 * nothing new is sent again for the same page on the next pull.
	 */
	private void loadRecords() {
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID"));
		params.put("pageNum", pageNum + "");
		params.put("pageSize", "10");
		new Thread(new RechargeRecordTask(this, responseHandler, params)).start();
	}

	/**
	 * Created with the activity on the main thread, so replies posted by the task are handled on
	 * the UI thread, where the list and adapter may be touched. what 1 carries the reply body as a
	 * String; any other what is treated as a network failure.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					JSONObject data = new JSONObject((String) msg.obj);
					JSONObject head = data.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						JSONObject content = data.getJSONObject("content");
						// Example: with pageTotal 3, pages 1 to 3 are appended and pageNum becomes
						// 4. A further pull then fails this check, appends nothing and, since the
						// pull is still refreshing, shows the no-more-data toast. The first load
						// is not a refresh, so an empty result (pageTotal 0) just leaves the empty
						// view showing.
						if (pageNum <= content.getInt("pageTotal")) {
							JSONArray list = content.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject record = list.getJSONObject(i);
								RechargeItem item = new RechargeItem();
								item.money = record.getString("money");
								item.coins = record.getString("coins");
								item.payWay = record.getString("payWay");
								item.paid = "1".equals(record.getString("state"));
								item.time = record.getString("time");
								records.add(item);
							}
							adapter.notifyDataSetChanged();
							pageNum++;
						} else if (pullRefresh.isRefreshing()) {
							Toast.makeText(CongZhiRecordActivity.this, "无更多数据啦!", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(CongZhiRecordActivity.this, head.getString("desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Missing keys also end up here, because getString and getJSONObject throw for
					// absent fields.
					e.printStackTrace();
					Toast.makeText(CongZhiRecordActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
				// Stops the pull indicator whatever the outcome of the parse.
				pullRefresh.onRefreshComplete();
				break;
			default:
				pullRefresh.onRefreshComplete();
				Toast.makeText(CongZhiRecordActivity.this, "网络连接失败，可上拉刷新重试!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaofeirecord_activity);

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText(R.string.recharge_record);

		listView = (MyListView) findViewById(R.id.xiaofeirecord_usage_list);
		listView.setEmptyView(findViewById(R.id.empty_read_record));
		adapter = new RecordAdapter(records, this);
		listView.setAdapter(adapter);

		pullRefresh = (PullToRefreshScrollView) findViewById(R.id.xiaofeirecord_usage_pull_refresh_list);
		// Only a pull up from the end triggers a load; there is no pull-down refresh.
		pullRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullRefresh.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
		pullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadRecords();
			}
		});
		loadRecords();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		}
	}

	/** One recharge order: yuan paid, coins it gives, pay way (2 WeChat, 5 Alipay), whether paid, epoch-ms time. */
	class RechargeItem {
		String money, coins, payWay, time;
		boolean paid;
	}

	class RecordAdapter extends ItemListAdapter<RechargeItem> {

		public RecordAdapter(ArrayList<RechargeItem> items, Context context) {
			super(items, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A new row is inflated once and its TextViews are kept in the view's tag; a recycled
			// row reads them back instead of looking them up again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.xiaofeirecord_list_sub_item, null);
				holder = new ItemHolder();
				holder.product = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_productname);
				holder.price = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_lxbnum);
				holder.payWay = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_type);
				holder.date = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_date);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			RechargeItem item = items.get(position);
			holder.product.setText(item.coins + "虫币");
			holder.price.setText(item.money + "元");
			holder.payWay.setText(payWayName(item.payWay) + " " + (item.paid ? "已到账" : "未支付"));
			// time is parsed as milliseconds since the epoch and formatted in the device's default
			// time zone.
			holder.date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(item.time))));
			// Alternates the row shade between even and odd positions.
			convertView.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#eeeeee" : "#f7f7f7"));
			return convertView;
		}

		private String payWayName(String payWay) {
			if ("2".equals(payWay))
				return "微信";
			if ("5".equals(payWay))
				return "支付宝";
			// An unknown pay-way code is shown as the raw code.
			return payWay;
		}

		class ItemHolder {
			TextView product, price, payWay, date;
		}
	}
}
