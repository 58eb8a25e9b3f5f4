/*
 * Lists the user's invalid props for this channel. onCreate binds the empty daojuList to
 * DaojuAdapter and calls loadDaojuList, which starts a PropTask on a new thread with the channel
 * id, type 2, the current page and a page size of 10; the task reports back through handler. The
 * handler parses the JSON reply on the main thread and appends each entry to the shared daojuList
 * before refreshing the list, or shows a toast on a server error, a parse error or a failed
 * connection.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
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

public class InvalidDaojuActivity extends BaseContextActivity implements View.OnClickListener{
	/**
	 * Next page to request; it advances only after a page is parsed without error, so a failed
	 * request asks for the same page again.
	 */
	private int pageNo = 1;
	private int initialPage = 1;
	private MyListView listView;
	private DaojuAdapter adapter;
	private ArrayList<DaojuInfo> daojuList = new ArrayList<DaojuInfo>();
	
	private void loadDaojuList() {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();	
		map.put("CDId", ChannelUtils.getConfigValue(InvalidDaojuActivity.this, "Dream_Reader_CHANNELID"));
		map.put("type", "2");
		map.put("pageNo", pageNo+"");
		map.put("pageSize", "10");
		new Thread(new PropTask(this, handler, map)).start();
	}
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * the views. A what of 1 means obj holds the reply text; any other value is treated as a
	 * failed connection.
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
					// A head flag of "0" marks success; otherwise the server's head desc is used
					// as the toast text.
					if (flag.equals("0")) {
						JSONArray contentArray = json.getJSONArray("content");
						for (int i = 0; i < contentArray.length(); i++) {
							JSONObject contentJson = contentArray.getJSONObject(i);
							DaojuInfo info = new DaojuInfo();
							info.propId = contentJson.getString("propid");
							info.propName = contentJson.getString("propName");
							info.codeValue = contentJson.getString("codeValue");
							info.desc = contentJson.getString("desc");
							info.startTime = contentJson.getString("starttime");
							info.endTime = contentJson.getString("endtime");
							// Entries are added one at a time, so if a later entry lacks a key,
							// say the third has no "desc", getString throws, the first two stay in
							// the list and the catch below shows the parse-error toast without
							// advancing pageNo.
							daojuList.add(info);
						}
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						pageNo++;
					} else {
						adapter.notifyDataSetChanged();
						Toast.makeText(InvalidDaojuActivity.this, headJson.getString("desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
					Toast.makeText(InvalidDaojuActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				adapter.notifyDataSetChanged();
				Toast.makeText(InvalidDaojuActivity.this, "网络连接失败，可上拉刷新重试!", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.mydaoju_activity);
		findViewById(R.id.header_back).setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText("无效的道具");
		listView = (MyListView) findViewById(R.id.mydaoju_usage_list);
		listView.setEmptyView(findViewById(R.id.empty_read_record));
		// The adapter keeps a reference to daojuList itself, so entries the handler appends show
		// up after notifyDataSetChanged.
		adapter = new DaojuAdapter(daojuList, this);
		listView.setAdapter(adapter);
		// Runs after the adapter exists, since the handler calls adapter methods when the reply
		// arrives.
		loadDaojuList();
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
	 * 道具详情
	 *
	 */
	class DaojuInfo {
		String propId;			//道具id
		String propName;		//名称
		String codeValue;		//码值
		String desc;			//道具描述
		String startTime;		//开始日期
		String endTime;			//结束日期
	}
	
	/**
	 * 道具信息适配器
	 *
	 */
	class DaojuAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<DaojuInfo> items;	
		public DaojuAdapter(ArrayList<DaojuInfo> list, Context context){
			items = list;
			inflater = LayoutInflater.from(context);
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
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: the child views are looked up once when a row is inflated and cached
			// in its tag; recycled rows reuse them and only get new text.
			DaojuInfo info = items.get(position);
			DaojuViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mydaoju_usage_list_item, null);
				holder = new DaojuViewHolder();
				holder.zhekouLayout = (LinearLayout)convertView.findViewById(R.id.ticketdaoju_zhekou_id_lay);
				holder.idText = (TextView)convertView.findViewById(R.id.ticketdaoju_id_tv);
				holder.nameText = (TextView)convertView.findViewById(R.id.ticketdaoju_zhekou_name_tv);
				holder.descText = (TextView)convertView.findViewById(R.id.ticketdaoju_zhekou_desc_tv);
				holder.numText = (TextView)convertView.findViewById(R.id.ticketdaoju_zhekou_num_tv);
				holder.dateText = (TextView)convertView.findViewById(R.id.ticketdaoju_zhekou_date_tv);
				convertView.setTag(holder);
			}else{
				holder = (DaojuViewHolder) convertView.getTag();
			}
			holder.idText.setText(info.propId);
			holder.nameText.setText(info.propName);
			holder.numText.setText(info.codeValue);
			holder.descText.setText(info.desc);
			// The validity line joins start and end as "有效期：start - end".
			holder.dateText.setText("有效期："+info.startTime+" - "+info.endTime);	
			return convertView;
		}
		
		class DaojuViewHolder {
			LinearLayout zhekouLayout;
			TextView idText;
			TextView nameText;
			TextView descText;
			TextView dateText;
			TextView numText;
		}
	}
}
