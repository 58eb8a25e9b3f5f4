/*
 * Builds the settings screen: onCreate inflates the layout and calls initViews, which loads saved
 * values into the toggles and routes row clicks to onClick. The auto-buy and auto-preload toggles
 * are coupled so that preload can be on only while auto-buy is on. Each auto-buy change is
 * reported to the server by an AutoPayTask on a new thread. The VIP auto-renewal toggle appears
 * only for accounts with a positive VIP level, and its changes go through updateVipAutoBuy, whose
 * reply is posted to messageHandler. onClick handles the feedback page, the update check, logout
 * and back.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.ui.ServiceAndAdviseWebActivity;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.service.UpdateService;
import com.cydavel.ccreading.reader.task.AutoPayTask;
import com.cydavel.ccreading.reader.task.SetVipAutoBuyTask;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseContextActivity implements View.OnClickListener {

	private PrefsHelper preferences;
	private AccountManager userManager;
	private UserConfig settingsManager;

	/** 清除缓存布局 */
	private RelativeLayout cleanCacheLayout;
	/** 支付设置布局 */
	private RelativeLayout payLayout;

	private ToggleButton autoBuySwitch = null;
	private ToggleButton autoPreloadSwitch = null;
	private ToggleButton autoVipSwitch = null;
	private UserAccount vipInfo;

	
	  /**
	   * Runs on the main thread and receives the reply that SetVipAutoBuyTask posts with what == 1
	   * and a JSON string in obj. A body that fails to parse, or has no "head" or "flag", is only
	   * logged.
	   */
	  Handler messageHandler = new Handler() {
	    	
	    	@Override
	        public void handleMessage(Message msg) {
	    		switch (msg.what) {
				case 1:
					String jsonString = (String)msg.obj;
					try {
						JSONObject json = new JSONObject(jsonString);
						JSONObject head = json.getJSONObject("head");
						if(head.getString("flag").equals("0")){
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
					break;
				default:
					break;
				}
	    	}
	    };
	
	//初始化控件
	private void initViews() {
		preferences = new PrefsHelper(this);
		userManager = AccountManager.getInstance(this);
		settingsManager = UserConfig.getInstance(this);

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) (findViewById(R.id.header_title))).setText("设置");
		//支付设置选项
		cleanCacheLayout = (RelativeLayout) findViewById(R.id.service_clean_cache_lay);
		payLayout = (RelativeLayout) findViewById(R.id.setting_pay_lay);
		vipInfo = userManager.getAccount();
	
		// The pay settings row is hidden every time, whatever the account state.
		payLayout.setVisibility(View.GONE);

		autoBuySwitch = (ToggleButton) findViewById(R.id.setting_auto_buy_switch);
		autoBuySwitch.setChecked(settingsManager.isAutoBuy());
		autoBuySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingsManager.setAutoBuy(isChecked);
				// Turning auto-buy off also clears preload. That fires the preload listener with
				// false, which only stores the value, because it changes auto-buy only on true, so
				// the two listeners do not loop.
				if (!isChecked) {
					autoPreloadSwitch.setChecked(isChecked);
				}
				//自动续订支付需要发送接口通知服务器
				String channelId = ChannelUtils.getMetaValue(SettingActivity.this, "Dream_Reader_CHANNELID");
				ConcurrentHashMap<String, String> map =new ConcurrentHashMap<String, String>();
				map.put("CDId", channelId);
				// The type is read back from settingsManager after setAutoBuy, not from isChecked:
				// "1" means on and "2" means off.
				if(settingsManager.isAutoBuy())
					map.put("type", "1");
				else
					map.put("type", "2");
				
				// Here the signature covers only the channel id plus a fixed suffix. The type is
				// not part of it, unlike the VIP request in updateVipAutoBuy.
				String sign = SignUtils.sign(channelId+"YOUR_SIGN_SECRET0");
				map.put("sign", sign);
				// The handler is null, so no result of this request comes back to the screen.
				new Thread(new AutoPayTask(SettingActivity.this, null,map)).start();
			}
		});

		autoPreloadSwitch = (ToggleButton) findViewById(R.id.setting_auto_preload_switch);
		autoPreloadSwitch.setChecked(settingsManager.isAutoPreload());
		autoPreloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingsManager.setAutoPreload(isChecked);
				// Turning preload on forces auto-buy on, which fires the auto-buy listener and so
				// also sends its server request.
				if (isChecked) {
					autoBuySwitch.setChecked(isChecked);
				}
			}
		});


		autoVipSwitch = (ToggleButton) findViewById(R.id.setting_auto_vip_switch);
		// A missing account or a VIP level of 0 or below hides the whole VIP row, and the toggle
		// gets no listener.
		if (vipInfo == null || vipInfo.getInt("feature_vip_level") <= 0) {
			findViewById(R.id.vip_auto_lay).setVisibility(View.GONE);
		} else {
			// The saved state is applied before the listener is attached, so opening the screen never
			// sends a VIP auto-renewal request.
			autoVipSwitch.setChecked(AccountManager.getInstance(SettingActivity.this).getAccount().getBoolean("feature_vip_auto_renewal"));
			autoVipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateVipAutoBuy(isChecked);
					AccountManager accountManager = AccountManager.getInstance(SettingActivity.this);
					// The local account flag is changed right after the request thread starts,
					// without waiting for the reply in messageHandler.
					accountManager.getAccount().putBoolean("feature_vip_auto_renewal", isChecked);
				}
			});
		}

		// The tip text is prefixed with an inline image whose src is a numeric drawable resource
		// id. The ImageGetter below parses that string back into an int to load it.
		Spanned spanned = Html.fromHtml("<img src='2130837603'/>"+getResources().getString(R.string.setting_tip),
				new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = getResources().getDrawable(Integer.valueOf(source));
						// Html.fromHtml draws an image only within the bounds set here. The width
						// is the intrinsic width plus one pixel.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth()+1, drawable.getIntrinsicHeight());
						return drawable;
					}
				}, null);

		((TextView) findViewById(R.id.setting_tip)).setText(spanned);

		findViewById(R.id.service_advice_lay).setOnClickListener(this);
		// 清除缓存
		cleanCacheLayout.setOnClickListener(this);
		
		String latestVersion = preferences.getString("latestVersion", "");
		TextView versionTextView = (TextView) findViewById(R.id.version_tv);
		
		// An empty stored "latestVersion" means no newer version is known, so the new-version dot
		// is hidden.
		if(TextUtils.isEmpty(latestVersion)){
			versionTextView.setText("已是最新版");
			findViewById(R.id.dot_iv).setVisibility(View.GONE);
		}else{
			versionTextView.setText("新版" + latestVersion);
		}
		findViewById(R.id.update_lay).setOnClickListener(this);

		Button logoutButton = (Button) findViewById(R.id.setting_logout_btn);
		String token = preferences.getString("token", "");
		// With no stored token the logout button is hidden, although its click listener is still
		// set.
		if (token.equals("")) {
			logoutButton.setVisibility(View.GONE);
		}
		logoutButton.setOnClickListener(this);
	}
	
	/**
	 * Maps enabled to "1" and disabled to "0", which differs from the "1"/"2" used for auto-buy.
	 * The type is appended after the fixed suffix in the signature. The task posts its reply to
	 * messageHandler.
	 */
	private void updateVipAutoBuy(boolean enabled) {
		String channelId = ChannelUtils.getMetaValue(this, "Dream_Reader_CHANNELID");
		String type;
		if(enabled)
			type="1";
		else
			type= "0";
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		
		map.put("CDId", channelId);
		map.put("vipAutoBuy", type);
		String sign = SignUtils.sign(channelId+"YOUR_SIGN_SECRET"+type);
		map.put("sign", sign);
		new Thread(new SetVipAutoBuyTask(this,messageHandler,map)).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_clean_cache_lay:
			Toast.makeText(this, "无需清除缓存", Toast.LENGTH_SHORT).show();
			break;
		case R.id.service_advice_lay:
			String feedbackUrl = ApiConfig.BASE_URL + "/user/feedback";
			String token = preferences.getString("token", "");
			// The feedback page gets the URL, the stored token, the title as a string resource id,
			// and an empty "extra".
			startActivity(new Intent(this, ServiceAndAdviseWebActivity.class)
					.putExtra("url", feedbackUrl)
					.putExtra("token", token)
					.putExtra("title", R.string.service).putExtra("extra", ""));
			break;
			
		case R.id.update_lay:
			UpdateService.startCheck(this, 0, false);
			break;

		case R.id.setting_logout_btn:
			// The stored phone number and token are cleared before AccountManager.logout, and then
			// the screen closes. On the next visit the empty token hides the logout button.
			preferences.putString("login_phonenum", "");
			preferences.putString("token", "");
			userManager.logout();
			finish();
			break;
		case R.id.header_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		
		// initViews must run after setContentView because every view it uses comes from
		// findViewById.
		initViews();// 初始化界面

	}
}
