/*
 * Runs the first-launch guide: three full-screen images in a ViewPager, where tapping the third
 * opens the main menu activity and closes this one. setupGuidePages builds the pager and then asks
 * for the phone-state permission with request code 100. onRequestPermissionsResult hands the
 * result to MPermissions, which calls onPermissionGranted or onPermissionDenied. A grant gathers
 * channel and device fields and runs StartTask on a new thread. A denial shows a toast and closes
 * the activity after 3.5 seconds.
 */
package com.cydavel.ccreading.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.task.StartTask;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * app引导页
 *
 */
public class NewSplashFragment extends BaseFragment {
	
	// DATA
	private Handler handler;
	/**
	 * Order sets the page order; the third entry is the page whose tap leaves the guide.
	 */
	private int[] startImages = new int[]{R.drawable.startpage1,R.drawable.startpage2,R.drawable.startpage3};
	/**
	 * Filled by loadSplashImages; the adapter reuses these same views instead of creating new ones
	 * per position.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private Activity activity;

	// VIEW
	private View rootView;
	private ViewPager viewPager;
	
	private void setupGuidePages() {
		loadSplashImages();
		viewPager = (ViewPager) rootView.findViewById(R.id.id_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes only the view for that position; the ImageView stays in imageViews and
				// is added back if the page is created again.
				container.removeView(imageViews.get(position));
			}
			@Override
			public int getCount() {
				// Counts the drawables rather than the list, so positions 0 to 2 always map to the
				// first three ImageViews.
				return startImages.length;
			}
			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				container.addView(imageViews.get(position));
				final View view = imageViews.get(position);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the last page (position 2) reacts to taps.
						if (position == 2) {
							startActivity(new Intent(activity, SlidingMenuActivity.class));
							activity.finish();
						}
					}
				});
				return view;
			}
			@Override
			public boolean isViewFromObject(View v, Object obj) {
				return v == obj;
			}
		});
		// Set before the permission request because both permission handlers and the tap listener
		// use this field.
		activity =  getActivity();
		MPermissions.requestPermissions(this, 100, "android.permission.READ_PHONE_STATE");
	}
	
	private void loadSplashImages() {
		for(int imageId:startImages){  
			ImageView imageView = new ImageView(getContext());  
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(imageId);
			imageViews.add(imageView);
		}
	}
	
	@Override
	public void initViews() {
		setupGuidePages();
	}
	
	@PermissionGrant(100)
	public void onPermissionGranted() {
		// The sim value is added only when non-null, because ConcurrentHashMap rejects null
		// values.
		ConcurrentHashMap<String,String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", ChannelUtils.getChannel(activity, "Dream_Reader_CHANNELID"));
		params.put("deviceManufacturer", DeviceInfo.getManufacturer());
		params.put("deviceType", DeviceInfo.getDeviceType());
		params.put("facility", DeviceInfo.getDeviceId(activity));
		String sim = DeviceInfo.getSimInfo(activity);
		if (sim != null) {
			params.put("sim", sim);
		}
		// 启动APP
		new Thread(new StartTask(activity, handler, params)).start();
	}
	
	@PermissionDenied(100)
	public void onPermissionDenied() {
		Toast.makeText(activity, "你拒绝获取电话状态，将不能使用本软件！", Toast.LENGTH_LONG).show();
		// Created lazily, so it is reused if a denial is reported more than once.
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		}, 3500);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflateView(inflater, container, R.layout.new_splash);
		return rootView;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		// Needed for the @PermissionGrant and @PermissionDenied methods to be called at all.
		MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
