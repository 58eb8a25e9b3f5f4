/*
 * Shows the user's DaoJu items fetched from the server with PropTask. onCreate binds a
 * DaoJuAdapter to daoJuItems, starts loadDaoJu on a new thread, and adds a list footer that opens
 * InvalidDaojuActivity. The handler parses the JSON reply on the main thread. In this reply,
 * content is a plain array rather than a paged object. The handler appends one DaoJuItem per entry
 * and advances pageNo. The header back button finishes the activity.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.task.PropTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDaoJuActivity extends BaseContextActivity implements
		View.OnClickListener {

	private MyListView listView;
	private DaoJuAdapter adapter;

	/**
	 * Page sent by loadDaoJu; raised only after a reply has been parsed without error.
	 */
	private int pageNo = 1;
	private int pageCounter = 1;
	/**
	 * Backing list shared with the adapter; the handler appends to it.
	 */
	private ArrayList<DaoJuItem> daoJuItems = new ArrayList<DaoJuItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydaoju_activity);

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("\u6211\u7684\u9053\u5177");

		listView = (MyListView) findViewById(R.id.mydaoju_usage_list);
		// Shown in place of the list while the adapter reports zero items.
		listView.setEmptyView(findViewById(R.id.empty_read_record));
		adapter = new DaoJuAdapter(daoJuItems, this);
		listView.setAdapter(adapter);
		loadDaoJu();
		View footerView = View.inflate(this, R.layout.view_item, null);
		View invalidButton = footerView.findViewById(R.id.show_item_name);
		invalidButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyDaoJuActivity.this,
						InvalidDaojuActivity.class);
				startActivity(intent);
			}
		});
		listView.addFooterView(footerView);
	}

	/**
	 * Sends type "1", the current pageNo, a fixed page size of 10 and the channel id; the reply
	 * comes back to handler.
	 */
	private void loadDaoJu() {
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId",
				ChannelUtils.getChannelId(MyDaoJuActivity.this,
						"Dream_Reader_CHANNELID"));
		params.put("type", "1");
		params.put("pageNo", pageNo + "");
		params.put("pageSize", "10");
		new Thread(new PropTask(this, handler, params)).start();
	}

	/**
	 * Field initializers run when the activity is constructed, before onCreate, so handler is
	 * already set when loadDaoJu passes it to PropTask.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Logs the raw reply before any parsing, including for what codes other than 1.
			LogUtil.log("\u67e5\u770b" + (String) msg.obj);
			// what 1 means obj holds the reply text; any other what is reported as a network
			// failure.
			switch (msg.what) {
			case 1:
				JSONObject reply;
				try {
					reply = new JSONObject((String) msg.obj);
					JSONObject head = reply.getJSONObject("head");
					// flag "0" marks success; any other flag shows the server's desc text as a
					// toast.
					if (head.getString("flag").equals("0")) {
						JSONArray array;
						JSONObject entry;
						// content is the array itself, with no totalPage, so no end-of-data check
						// is made here.
						array = reply.getJSONArray("content");
						for (int i = 0; i < array.length(); i++) {
							entry = array.getJSONObject(i);
							DaoJuItem daoJuItem = new DaoJuItem();
							daoJuItem.propId = entry.getString("propid");
							daoJuItem.propName = entry.getString("propName");
							daoJuItem.codeValue = entry
									.getString("codeValue");
							daoJuItem.desc = entry.getString("desc");
							daoJuItem.startTime = entry
									.getString("starttime");
							daoJuItem.endTime = entry.getString("endtime");
							daoJuItems.add(daoJuItem);
						}
						// Sets the same adapter on the list again before notifying it of the new
						// rows.
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// Reached only after every entry parsed; a JSONException partway keeps the
						// entries added before it but leaves pageNo unchanged.
						pageNo++;
					} else {
						adapter.notifyDataSetChanged();
						Toast.makeText(MyDaoJuActivity.this,
								head.getString("desc"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
					Toast.makeText(MyDaoJuActivity.this, "\u6570\u636e\u89e3\u6790\u9519\u8bef\u6216\u540e\u53f0\u65e0\u6570\u636e,\u8bf7\u7a0d\u540e\u518d\u8bd5!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				adapter.notifyDataSetChanged();
				Toast.makeText(MyDaoJuActivity.this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u53ef\u4e0a\u62c9\u5237\u65b0\u91cd\u8bd5!",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Holds the text fields read from one reply entry; each is shown as received.
	 */
	class DaoJuItem {
		String propId, propName, codeValue, desc, startTime, endTime;
	}

	class DaoJuAdapter extends BaseAdapter {

		private List<DaoJuItem> items;
		private LayoutInflater inflater;

		public DaoJuAdapter(ArrayList<DaoJuItem> list, Context context) {
			super();
			this.items = list;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row and caches its child views in a ViewHolder tag only when no recycled view
		 * is given. Recycled rows reuse the cached views and just get new text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DaoJuItem item = items.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mydaoju_usage_list_item,
						null);

				holder = new ViewHolder();
				holder.zhekouLayout = (LinearLayout) convertView
						.findViewById(R.id.ticketdaoju_zhekou_id_lay);
				holder.idView = (TextView) convertView
						.findViewById(R.id.ticketdaoju_id_tv);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.ticketdaoju_zhekou_name_tv);
				holder.descView = (TextView) convertView
						.findViewById(R.id.ticketdaoju_zhekou_desc_tv);
				holder.numView = (TextView) convertView
						.findViewById(R.id.ticketdaoju_zhekou_num_tv);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.ticketdaoju_zhekou_date_tv);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.idView.setText(item.propId);
			holder.nameView.setText(item.propName);
			holder.numView.setText(item.codeValue);
			holder.descView.setText(item.desc);
			// The validity line is the fixed prefix, the start time, " - " and the end time; e.g.
			// start "A" and end "B" give the prefix followed by "A - B".
			holder.dateView.setText("\u6709\u6548\u671f\uff1a" + item.startTime + " - "
					+ item.endTime);
			return convertView;
		}

		/**
		 * Child views of one row, looked up once at inflation.
		 */
		class ViewHolder {
			LinearLayout zhekouLayout;
			TextView idView, nameView, descView, dateView, numView;
		}
	}
}
