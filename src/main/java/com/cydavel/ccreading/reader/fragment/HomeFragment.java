/*
 * Builds the home screen: a three-page pager of web pages linked both ways with a radio tab group,
 * plus a search button. setupTabs, run from initViews, fills the static titles and pages arrays
 * that the nested adapter reads. It wires the pager so that a page change checks the matching tab,
 * and the tab group so that a checked tab selects the matching page. A click on the search button
 * opens the search activity with a token read from prefs.
 */
package com.cydavel.ccreading.reader.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.ui.SearchBookActivity;
import com.cydavel.ccreader.util.ScreenUtil;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.view.NoScrollViewPager;

/**
 * 二级导航首页栏目(三个Tab)
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
	
	// DATA
	private static String[] titles = null;
	/**
	 * Static, so every instance shares these arrays and each setupTabs call replaces them.
	 */
	private static Fragment[] pages = null;
	private PrefsHelper prefs;
	
	// VIEW
	private View rootView;
	private NoScrollViewPager viewPager;
	private RadioGroup tabGroup;
	private ImageView searchButton;
	
	private void selectPage(int position) {
		this.viewPager.setCurrentItem(position);
	}
	
	private void setupTabs() {
		// Created here, so the search click handler relies on setupTabs having run, which holds
		// because the click listener is attached only at the end of setupTabs.
		prefs = new PrefsHelper(getActivity());
		// 透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View statusBar = rootView.findViewById(R.id.fake_status_bar);
			ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
			lp.height=ScreenUtil.getStatusBarHeight(getActivity());
			statusBar.setLayoutParams(lp);
			statusBar.setVisibility(View.VISIBLE);
		}
		titles = new String[]{"精选", "男生", "女生"};
		pages = new Fragment[]{new WebViewFragment("9"),
				new WebViewFragment("1"),
				new WebViewFragment("0")};
		
		// 隐藏发表标签
		getActivity().findViewById(R.id.publish_rb).setVisibility(View.GONE);
		
		viewPager = (NoScrollViewPager) getActivity().findViewById(R.id.viewpager_home);
		viewPager.setNoScroll(true);
		searchButton = (ImageView) getActivity().findViewById(R.id.search_button);
        HomePagerAdapter adapter = new HomePagerAdapter(getFragmentManager());
        // The limit equals the page count of 3, so all web pages stay alive when switching tabs.
        viewPager.setOffscreenPageLimit(titles.length);
        viewPager.setAdapter(adapter);
	    // This listener reads tabGroup, which is assigned just below. That works only because page
	    // events arrive after setupTabs returns.
	    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	        @Override
	        public void onPageSelected(int position) {
	        	switch (position) {
				case 0: tabGroup.check(R.id.select_rb); break;
				case 1: tabGroup.check(R.id.boy_rb); break;
				case 2: tabGroup.check(R.id.girl_rb); break;
				case 3: tabGroup.check(R.id.publish_rb); break;
				}
	        }

	        @Override
	        public void onPageScrollStateChanged(int state) {

	        }
	    });
		tabGroup = (RadioGroup) getActivity().findViewById(R.id.tab_rg);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.select_rb:
					viewPager.setOffscreenPageLimit(3);
			        selectPage(0);
			        break;
				case R.id.boy_rb: selectPage(1); break;
				case R.id.girl_rb: selectPage(2); break;
				case R.id.publish_rb: selectPage(3); break;
				}
			}
		});
		
		searchButton.setOnClickListener(this);
	}
	
	@Override
	public void initViews() {
		setupTabs();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			// Passes the search URL, the saved token (empty string if none), the title as a string
			// resource id, and an empty extra.
			startActivity(new Intent(getActivity(), SearchBookActivity.class).
					putExtra("url", ApiConfig.BASE_URL + "/book/searchpop").
					putExtra("token", prefs.getString("token", "")).
					putExtra("title", R.string.search).
					putExtra("extra", ""));
			getActivity().overridePendingTransition(R.anim.activity_iphone_exit,0);
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflateView(inflater, container, R.layout.main_frg_home);
		return rootView;
	}
	
    /**
     * Serves pages and titles straight from the static arrays, so setupTabs must fill them before
     * the adapter is set.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {
        protected SparseArray<String> titleCache;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            titleCache = new SparseArray<String>();
        }

        @Override
        public int getCount() { return titles.length; }

        @Override
        public Fragment getItem(int position) { return pages[position]; }
        
        @Override
        public CharSequence getPageTitle(int position) { return titles[position]; }
    }
}
