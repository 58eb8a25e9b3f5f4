/*
 * Splash screen that asks for READ_PHONE_STATE and then, on grant, sends channel and device
 * details to StartTask on a background thread. StartTask reports back through a Handler. The
 * handler stores server config in PrefsHelper when the reply's head.flag is "0", then after 2.8
 * seconds opens SlidingMenuActivity and finishes the host. On denial a toast is shown and the host
 * finishes after 3.5 seconds. The handler and hostActivity must be set before the permission
 * request, because both callbacks use them.
 */
package com.cydavel.ccreading.reader.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.task.StartTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends BaseFragment {

	private PrefsHelper configStore;
	private Handler handler;
	private Activity hostActivity;

	/**
	 * 实现权限申请
	 */
	private void setupAndRequestPermission() {
		// Handler() binds to the looper of the thread running initViews, so handleMessage runs
		// there even though StartTask posts from a worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LogUtil.log("查看" + msg.obj);
				// Only what 1 carries JSON text in obj; any other value skips parsing but still
				// schedules navigation below.
				switch (msg.what) {
				case 1:
					// 解析服务器端配置参数信息
					try {
						JSONObject resJson = new JSONObject((String) msg.obj);

						JSONObject head = resJson.getJSONObject("head");
						// Values are written one by one, so a JSONException on a missing key keeps
						// earlier writes; if "path" is absent, mobilePay is already stored.
						if (head.getString("flag").equals("0")) {
							JSONObject content = resJson
									.getJSONObject("content");

							// 手机支付通道信息

							configStore = new PrefsHelper(hostActivity);
							configStore.putInt("mobilePay",
									content.getInt("mobilePay"));
							configStore.putString("startPagePicPath",
									content.getString("path"));
							// 渠道标识
							configStore.putString("cmchannle",
									content.getString("marketingNumber"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}

				// Navigation runs whether or not parsing succeeded. isAdded stops startActivity
				// from running after the fragment has been detached during the 2800 ms delay.
				this.postDelayed(new Runnable() {
					public void run() {
						if (isAdded()) {
							startActivity(new Intent(hostActivity,
									SlidingMenuActivity.class));
							hostActivity.finish();
						}
					}
				}, 2800);

			}
		};
		hostActivity = this.getActivity();
		// Code 100 must match @PermissionGrant, @PermissionDenied and the proxy's switch, or no
		// callback runs.
		MPermissions.requestPermissions(this, 100,
				Manifest.permission.READ_PHONE_STATE);
	}

	@Override
	public void initViews() {
		setupAndRequestPermission();
	}
	 @PermissionGrant(100)
	    public void onPhonePermissionGranted()
	    {

		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();

		String channelId = ChannelUtils.getMetaValue(hostActivity,
				"Dream_Reader_CHANNELID");

		params.put("CDId", channelId);

		// 获取手机厂商
		params.put("deviceManufacturer", DeviceInfo.getManufacturer());
		// 获取手机型号
		params.put("deviceType", DeviceInfo.getModel());

		// 获取设备标识
		String facility = DeviceInfo.getDeviceId(hostActivity);
		params.put("facility", facility);

		// 判断当前手机是否插卡
		String sim = DeviceInfo.getSimInfo(hostActivity);
		// ConcurrentHashMap throws on null values, so sim is added only when present.
		if (sim != null) {
			params.put("sim", sim);
		}

		// StartTask runs off the main thread and reports its result through handler.
		new Thread(new StartTask(hostActivity, handler, params)).start();
	    }
	    @PermissionDenied(100)
	    public void onPhonePermissionDenied(){
	    	 Toast.makeText(hostActivity, "你拒绝获取电话状态，将不能使用本软件！", Toast.LENGTH_LONG).show();
	    	 // The handler from setupAndRequestPermission is reused here; the 3500 ms delay leaves
	    	 // time for the long toast before the host closes.
	    	 handler.postDelayed(new Runnable() {
					public void run() {
						 hostActivity.finish();
					}
				}, 3500);
	    
	    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateView(inflater, container, R.layout.splash);
	}
	  @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults )
	    {
	        // Hands results to MPermissions, which dispatches them to the annotated methods
	        // through the proxy.
	        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }


}
