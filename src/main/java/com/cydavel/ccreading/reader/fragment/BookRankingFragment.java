/*
 * Shows the ranking screen: a radio group picks one of seven ranking list pages for a shared
 * content container, and a spinner picks a period code that is pushed into every page. setupViews,
 * run from initViews, builds all pages up front with rankType "d", shows page 0, and then wires
 * both controls. The tab listener swaps the container's fragment and moves the visible hint from
 * the old page to the new one. onItemSelected maps the spinner position to a new rankType and
 * hands it to each page, so all lists follow the current period.
 */
package com.cydavel.ccreading.reader.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.ScreenUtil;

/**
 * 排行榜
 *
 */
public class BookRankingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	// DATA
	private String rankType = "d";
	/**
	 * Built once in setupViews; index order matches the radio buttons in the tab listener, with 0
	 * as the default page and 6 as the author page whose button is hidden.
	 */
	private Fragment[] rankingPages;
	
	// VIEW
	private View rootView;
	private RadioGroup rankGroup;
	private Spinner periodSpinner;
	
	/**
	 * The radio group and spinner are found through the activity rather than rootView, so they
	 * must be in the activity's hierarchy when this runs.
	 */
	private void setupViews() {
		rootView.findViewById(R.id.header_back).setVisibility(View.GONE);
		((TextView) rootView.findViewById(R.id.header_title)).setText("排行");
		// 透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View statusBar = rootView.findViewById(R.id.fake_status_bar);
			ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
			lp.height=ScreenUtil.getStatusBarHeight(getActivity());
			statusBar.setLayoutParams(lp);
			statusBar.setVisibility(View.VISIBLE);
		}
		
		// Every page is a RankingListFragment, which onItemSelected relies on when it casts. Each
		// is created with the current rankType, which is "d" at this point.
		rankingPages = new Fragment[]{RankingListFragment.newInstance(rankType, null, "cx", "/ranking.htm"),
				RankingListFragment.newInstance(rankType, null, "dj", "/ranking.htm"),
				RankingListFragment.newInstance(rankType, null, "ds", "/ranking.htm"),			// 打赏榜
				RankingListFragment.newInstance(rankType, null, "yp", "/ranking.htm"),			// 月票榜
				RankingListFragment.newInstance(rankType, null, "dz", "/ranking.htm"),				// 收藏榜
				RankingListFragment.newInstance(rankType, null, "ry", "/ranking.htm"),			// 留言榜
				RankingListFragment.newInstance(rankType, "p", null, "/ranking.htm")};		// 作者发表榜
		
		// 隐藏作者发表榜
		getActivity().findViewById(R.id.rank_rb_publish).setVisibility(View.GONE);
		
		rankGroup = (RadioGroup) getActivity().findViewById(R.id.rank_rg);
		rankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The old page is flagged invisible before the replace, so only the newly selected
				// page holds a true visible hint.
				FragmentManager fm = getFragmentManager();
				Fragment currentPage = fm.findFragmentById(R.id.ranking_content);
				if (null != currentPage) {
					currentPage.setUserVisibleHint(false);
				}
				switch (checkedId) {
				case R.id.rank_rb_hot_sale:
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[0]).commit();
					rankingPages[0].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_click:
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[1]).commit();
					rankingPages[1].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_reward: 		// 打赏榜
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[2]).commit();
					rankingPages[2].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_monthly: 		// 月票榜
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[3]).commit();
					rankingPages[3].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_like: 		// 收藏榜
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[4]).commit();
					rankingPages[4].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_comment: 		// 留言榜
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[5]).commit();
					rankingPages[5].setUserVisibleHint(true);
					break;
				case R.id.rank_rb_publish: 		// 作者发表榜
					fm.beginTransaction().replace(R.id.ranking_content, rankingPages[6]).commit();
					rankingPages[6].setUserVisibleHint(true);
					break;
				}
			}
		});
		
		// Shows the first page without any radio change event, so the checked state in the layout
		// should match page 0.
		getFragmentManager().beginTransaction().replace(R.id.ranking_content, rankingPages[0]).commit();
		rankingPages[0].setUserVisibleHint(true);
		
		periodSpinner = (Spinner) getActivity().findViewById(R.id.period_select_spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_checked_item, getResources().getStringArray(R.array.ranking_period_spinner_strs)) {
			
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				TextView tv;
				if (convertView == null) {
					tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.spinner_item, null);
				} else {
					tv = (TextView) convertView;
				}
				tv.setText(getItem(position));
				// Highlights the row of the current selection in the dropdown. For example, with
				// position 1 selected, row 1 gets light_grey and rows 0 and 2 are cleared to
				// transparent, which also resets recycled views.
				if (position == BookRankingFragment.this.periodSpinner.getSelectedItemPosition()) {
					tv.setBackgroundResource(R.color.light_grey);
				} else {
					tv.setBackgroundResource(android.R.color.transparent);
				}
				return tv;
			}
		};
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
		periodSpinner.setAdapter(spinnerAdapter);
		// The false argument only turns off the selection animation.
		periodSpinner.setSelection(0, false);
		periodSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void initViews() {
		setupViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflateView(inflater, container, R.layout.book_ranking_fragment);
		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 maps to "d", 1 to "m", and any other position, such as 2, to "z".
		if (position == 0) {
			rankType = "d";
		} else if (position == 1) {
			rankType = "m";
		} else {
			rankType = "z";
		}
		// Sends the new code to all pages, including ones not currently attached, so a later tab
		// switch shows data for the same period.
		for (int i = 0; i < rankingPages.length; i++) {
			((RankingListFragment)rankingPages[i]).updateRankType(rankType);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
