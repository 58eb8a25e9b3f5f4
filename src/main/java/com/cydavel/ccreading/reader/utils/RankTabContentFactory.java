/*
 * The TabHost calls createTabContent, which builds the list over the shared books list and starts
 * DynamicUrlTask on a new thread. The reply comes back to handler, which is bound to the looper of
 * the thread that built this factory, so parsing and view refreshes happen there. addRankedBooks
 * is public and static, so the same reply parser also serves RankingListFragment.
 */
package com.cydavel.ccreading.reader.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.adapter.BookListAdapter;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.task.DynamicUrlTask;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of one BookRankActivity tab: the /ranking.htm list of port ("p": the authors' list;
 * else books by clicks) for sexType and the period rankType ("w", "m", "z"), loaded when the tab is
 * first shown. A tap opens the book's details.
 */
public class RankTabContentFactory implements TabHost.TabContentFactory {
	private Activity activity;
	private ImageLoader imageLoader;
	private String port;
	private String sexType;
	private String rankType;
	/**
	 * Shared by the adapter and the handler: the handler appends to it before telling the adapter,
	 * and taps index into it by position.
	 */
	private ArrayList<BookInfo> books = new ArrayList<BookInfo>();
	private BookListAdapter adapter;

	public RankTabContentFactory(Activity activity, ImageLoader imageLoader, String port,
			String sexType, String rankType) {
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.port = port;
		this.sexType = sexType;
		this.rankType = rankType;
	}

	@Override
	public View createTabContent(String tag) {
		ListView listView = (ListView) activity.getLayoutInflater().inflate(
				R.layout.rank_tab_list, null);
		// The handler relies on adapter, which exists only after this line. The request starts
		// below it, so no reply can arrive before it is set.
		adapter = new BookListAdapter(imageLoader, books, activity, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReaderLauncher.openBookInfo(activity, books.get(position).getBookId());
			}
		});

		// ConcurrentHashMap throws NullPointerException on a null value, which is why port and
		// sexType are only put when non-null; rankType is put unchecked and must not be null.
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", ChannelUtils.getMetaData(activity, "Dream_Reader_CHANNELID"));
		params.put("rankType", rankType);
		if (port != null) {
			params.put("port", port);
		}
		if (sexType != null) {
			params.put("sexType", sexType);
		}
		new Thread(new DynamicUrlTask(activity, handler, params, "/ranking.htm")).start();
		return listView;
	}

	/** Adds the books of a ranking reply's content.result to books, in the server's order. */
	public static void addRankedBooks(JSONArray array, ArrayList<BookInfo> books) throws JSONException {
		// Appends without clearing. getLong and getString throw JSONException on a missing or
		// mistyped field, which leaves the books added before it in place, while optString gives
		// "" for a missing intro or sumClick.
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			BookInfo info = new BookInfo();
			info.setBookId("" + item.getLong("bookId"));
			info.setBookName(item.getString("bookName"));
			info.setAuthorName(item.getString("authorName"));
			info.setCoverName(item.getString("coverName"));
			info.setIntro(item.optString("intro"));
			info.setSumClick(item.optString("sumClick"));
			books.add(info);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives once the activity is finishing is dropped, so no toast or list
			// refresh touches a closing screen.
			if (activity.isFinishing()) {
				return;
			}
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject((String) msg.obj);
					JSONObject head = obj.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						addRankedBooks(obj.getJSONObject("content").getJSONArray("result"), books);
						adapter.notifyDataSetChanged();
					} else {
						new MessageHelper(activity).showMessage(head.getString("desc"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				new MessageHelper(activity).showMessage("网络连接失败，请稍后再试!");
			}
		}
	};
}
