package com.cydavel.ccreading.reader.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.adapter.BookListAdapter;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.task.DynamicUrlTask;
import com.cydavel.ccreading.reader.utils.RankTabContentFactory;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ranking list of BookRankingFragment: the books of the server path (e.g. "/ranking.htm") for
 * the period rankType ("d", "m", "z") and the ranking (type "cx", "dj", ..., or port "p" for the
 * authors' list), in the server's order. A tap opens the book's details.
 */
public class RankingListFragment extends BaseFragment {

	private ListView bookListView;
	private BookListAdapter adapter;
	private ArrayList<BookInfo> books = new ArrayList<BookInfo>();
	/** The period of the list shown or being loaded; null until a load is sent. */
	private String loadedRankType;

	public static Fragment newInstance(String rankType, String port, String type, String path) {
		RankingListFragment fragment = new RankingListFragment();
		Bundle args = new Bundle();
		args.putString("rankType", rankType);
		args.putString("port", port);
		args.putString("type", type);
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sets the period. The shown list reloads at once; a hidden one when it is shown again.
	 */
	public void updateRankType(String rankType) {
		getArguments().putString("rankType", rankType);
		loadIfShown();
	}

	/**
	 * Loads the list when it is the page shown and attached; a page shown again is attached only
	 * once its transaction runs, and onActivityCreated loads it then.
	 */
	private void loadIfShown() {
		if (bookListView != null && getUserVisibleHint() && isAdded()) {
			loadRanking();
		}
	}

	private void loadRanking() {
		Bundle args = getArguments();
		String rankType = args.getString("rankType");
		if (rankType.equals(loadedRankType)) {
			return;
		}
		loadedRankType = rankType;
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID"));
		params.put("rankType", rankType);
		if (args.getString("port") != null) {
			params.put("port", args.getString("port"));
		}
		if (args.getString("type") != null) {
			params.put("type", args.getString("type"));
		}
		new Thread(new DynamicUrlTask(getActivity(), handler, params, args.getString("path"))).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				// Answered while detached: the page asks again when it is attached.
				loadedRankType = null;
				return;
			}
			if (msg.what == 1) {
				try {
					JSONObject reply = new JSONObject((String) msg.obj);
					JSONObject head = reply.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						JSONArray array = reply.getJSONObject("content").getJSONArray("result");
						books.clear();
						RankTabContentFactory.addRankedBooks(array, books);
						adapter.notifyDataSetChanged();
						bookListView.setSelection(0);
					} else {
						messageHelper.showMessage(head.getString("desc"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// The next showing or period change asks again.
				loadedRankType = null;
				messageHelper.showMessage("网络连接失败，请稍后再试!");
			}
		}
	};

	@Override
	public void initViews() {
		bookListView = (ListView) contentView.findViewById(R.id.ranking_list_view);
		adapter = new BookListAdapter(((ReaderApplication) getActivity().getApplication()).getImageLoader(),
				books, getActivity(), bookListView);
		bookListView.setAdapter(adapter);
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReaderLauncher.openBookInfo(getActivity(), books.get(position).getBookId());
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Also when a page shown again reuses its view (initViews skipped) and its period changed.
		loadIfShown();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		loadIfShown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateView(inflater, container, R.layout.ranking_list_fragment);
	}
}
