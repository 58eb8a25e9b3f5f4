/*
 * Pages through the WebViewFragment list held in WebPageHolder.fragments, so adding or removing
 * entries there changes the pager after notifyDataSetChanged.
 */
package com.cydavel.ccreading.reader.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.cydavel.ccreading.reader.fragment.WebViewFragment;

public class WebPageAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;

	private int mode;
	
	protected WebPageAdapter(FragmentManager fragmentManager){
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
	}
	
	public WebViewFragment getFragment(int position){
		return WebPageHolder.fragments.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// In mode 1, the page at WebPageHolder.removePosition is removed from the FragmentManager
		// instead of detached. The marker is then reset to -1, so a single removal happens.
		if(this.mode == 1&&position==WebPageHolder.removePosition){
			fragmentManager.beginTransaction().remove((Fragment) object).commit();
			WebPageHolder.removePosition=-1;
		}else {
			super.destroyItem(container, position, object);
		}
	}

    /**
     * 这是返回有多少个页面被创建？
     */
    @Override
    public int getCount() {
        return WebPageHolder.fragments.size();
    }

	/**
	 * 根据position取得相应的页面
	 */
    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }
    
    @Override
    public long getItemId(int position) {
    	 // Basing the item id on the fragment's hashCode ties it to the fragment instance, so a
    	 // fragment moved to a new position keeps its tag.
    	 return WebPageHolder.fragments.get(position).hashCode();
    }
	
	@Override
	public int getItemPosition(Object object) {
		 // POSITION_NONE makes the pager treat every page as changed on each notifyDataSetChanged,
		 // so the pages follow the current list.
		 return POSITION_NONE;
	}
    
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

}
