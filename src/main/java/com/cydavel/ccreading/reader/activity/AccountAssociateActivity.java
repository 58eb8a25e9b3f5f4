/*
 * Lets a signed-in user link the current account to another login or bind a phone number, and
 * shows the nickname, avatar and link state. Phone-type accounts open a dialog to sign in with
 * phone and password, WeChat or QQ. Other accounts request SEND_SMS, read the device's number
 * through BillingManager and log in with it. Each request builds a signed parameter map and runs a
 * task on a new thread. The task posts its JSON reply to one of three handlers, which edit the
 * shared userInfo, save it through AccountManager and close progressDialog. userInfo is loaded by
 * refreshUi, which runs on every resume.
 */
package com.cydavel.ccreading.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.carrier.BillingManager;
import com.cydavel.carrier.CarrierCallback;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.CmccAuthHelper;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.util.AuthFlowCallback;
import com.cydavel.ccreader.util.AuthFlowHelper;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.task.AssociatedAccountTask;
import com.cydavel.ccreading.reader.task.FacilityTask;
import com.cydavel.ccreading.reader.task.GoRelevanceTask;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.view.CircleImageView;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号关联
 */
public class AccountAssociateActivity extends BaseContextActivity implements View.OnClickListener {

	/**
	 * Application id handed to Tencent.createInstance in initData for QQ login.
	 */
	private static String APP_ID = "YOUR_QQ_APP_ID"; // 修改默为自己的QQAPPID
	/**
	 * QQ SDK instance created in initData; parseToken also stores the received token and open id
	 * on it.
	 */
	private Tencent tencent;

	private ImageLoader imageLoader;
	/**
	 * Built only by showAssociateDialog, so it stays null until a phone-type account presses the
	 * button; loginHandler checks it before dismissing.
	 */
	private AlertDialog associateDialog;
	private MessageHelper dialogHelper;
	private Dialog progressDialog;
	private AccountManager accountManager;
	private PrefsHelper loginPrefs;
	/**
	 * Current account, reloaded from accountManager by refreshUi; the handlers edit and save this
	 * object instead of re-reading it.
	 */
	private UserAccount userInfo;

	private Button associateButton;
	private CircleImageView avatarView;
	private TextView nickView;

	/**
	 * Handles the AssociatedAccountTask reply started by login(): what 1 carries the raw JSON
	 * string, and any other what is treated as a network failure.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Drops replies that arrive once the activity is finishing, so no toast or dialog is
			// shown on a closing window.
			if (AccountAssociateActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1: {
				try {
					JSONObject response = new JSONObject((String) msg.obj);
					JSONObject head = response.getJSONObject("head");
					String flag = head.getString("flag");
					// A head flag of "0" means success; any other flag shows the server's desc, or
					// a default message when desc is absent.
					if (flag.equals("0")) {
						associateButton.setVisibility(View.GONE);
						// Marks the account as merged so refreshUi keeps the button hidden on
						// later resumes.
						userInfo.putInt("feature_merge", 1);
						accountManager.save(userInfo);

						String type = userInfo.getAccountType();
						// Phone accounts came through the dialog, so success closes it and fetches
						// the fresh profile; updateHandler then dismisses progressDialog.
						if (type.equals("ACCOUNT_TYPE_PHONE")) {
							Toast.makeText(AccountAssociateActivity.this, "关联成功，开虫虫阅读旅途", Toast.LENGTH_LONG).show();
							if (associateDialog != null && associateDialog.isShowing()) {
								associateDialog.dismiss();
							}
							updateUserInfo(userInfo);
						} else {
							// The tag is only set by the carrier number lookup in
							// onSmsPermissionGranted, so an empty tag means no phone fields are
							// written.
							String phoneNum = (String) associateButton.getTag();
							if (!TextUtils.isEmpty(phoneNum)) {
								userInfo.putString("feature_phone_num", phoneNum);
								// Recomputes the global cmccLoginState from the SIM serial,
								// network info and bound number; a state of 1 becomes a true cmcc
								// login flag.
								ApiConfig.cmccLoginState = CmccAuthHelper.checkLogin(SimCardReader
										.getSimSerial(AccountAssociateActivity.this), NetworkUtils
										.getNetworkInfo(AccountAssociateActivity.this), phoneNum);
								userInfo
										.putBoolean("feature_cmcc_login", ApiConfig.cmccLoginState == 1);
								userInfo.putBoolean("feature_phone_verified", true);
							}
							Toast.makeText(AccountAssociateActivity.this, "绑定成功，开启虫虫阅读旅途", Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
						}
					} else {
						progressDialog.dismiss();
						Toast.makeText(AccountAssociateActivity.this, head.optString("desc", "关联失败！"),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialogHelper.showMessage("数据解析错误!");
					progressDialog.dismiss();
				}
			}
				break;
			default:
				dialogHelper.showMessage("网络连接失败，请稍后再试!");
				progressDialog.dismiss();
				break;
			}

		}
	};

	/**
	 * Handles the GoRelevanceTask reply started in initData and copies the server's isRelevance
	 * into feature_merge; a JSON error is only logged, and the progress dialog is closed either
	 * way.
	 */
	Handler mergeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (AccountAssociateActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1: {
				try {
					JSONObject response = new JSONObject((String) msg.obj);
					JSONObject head = response.getJSONObject("head");
					String flag = head.getString("flag");
					if (flag.equals("0")) {
						JSONObject data = response.optJSONObject("content");
						if (data == null) {
							Toast.makeText(AccountAssociateActivity.this, "返回数据错误！",
									Toast.LENGTH_LONG).show();
						} else {
							// optInt yields 0 when isRelevance is missing, which refreshUi treats
							// as not merged, so the button stays visible.
							userInfo.putInt("feature_merge", data.optInt("isRelevance"));
							accountManager.save(userInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
				break;
			default:
				dialogHelper.showMessage("网络连接失败，请稍后再试!");
				progressDialog.dismiss();
				break;
			}

		}
	};

	/**
	 * Handles the FacilityTask reply from updateUserInfo by copying the returned profile fields
	 * into userInfo; progressDialog is dismissed on every path.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (AccountAssociateActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1:
				try {
					JSONObject response = new JSONObject((String) msg.obj);
					JSONObject head = response.getJSONObject("head");
					String flag = head.getString("flag");
					if (flag.equals("0")) {
						JSONObject data = response.optJSONObject("content");
						if (data == null) {
							Toast.makeText(AccountAssociateActivity.this, "更新数据出错！",
									Toast.LENGTH_LONG).show();
						} else {
							userInfo.putString("feature_user_id", data.optString("username"));
							userInfo.putString("feature_nick_name", data.optString("nickName"));
							// Gender text equal to 男 maps to "1"; any other value, including a
							// missing one, maps to "0".
							userInfo.putString("feature_sex", "男".equals(data.optString("gender")) ? "1" : "0");
							userInfo.putString("feature_face_url", data.optString("namePath"));
							userInfo.putString("feature_balance", data.optString("balance"));
							accountManager.save(userInfo);
							// refreshUi re-reads the saved account, so the save above has to come
							// first for the new nickname and avatar to show.
							refreshUi();
							loginPrefs.putString("login_phonenum", userInfo.getString("feature_open_uid"));
						}
					} else {
						Toast.makeText(AccountAssociateActivity.this, "更新数据出错！！！", Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
					Toast.makeText(AccountAssociateActivity.this, "数据解析错误，请稍后再试！！！", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}
				progressDialog.dismiss();
				break;
			default:
				dialogHelper.showMessage("网络连接失败，请稍后再试!");
				progressDialog.dismiss();
				break;
			}

		}
	};

	/**
	 * 更新用户信息
	 */
	private void updateUserInfo(UserAccount userAccount) {
		// Builds the signed profile request for the account's open uid; sim is added only when a
		// SIM serial is readable, and the reply lands in updateHandler.
		String cdId = ChannelUtils.getMetaData(AccountAssociateActivity.this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("phone", userAccount.getString("feature_open_uid"));
		params.put("facility", DeviceInfo.getDeviceId(AccountAssociateActivity.this));
		String iccid = SimCardReader.getSimSerial(AccountAssociateActivity.this);
		if (iccid != null) {
			params.put("sim", iccid);
		}
		params.put("CDId", cdId);
		// The signature covers the channel id, a fixed string and the open uid, concatenated in
		// that order.
		params.put("sign", SignUtils.sign(cdId + "YOUR_SIGN_SALT"
				+ userAccount.getString("feature_open_uid")));
		new Thread(new FacilityTask(AccountAssociateActivity.this, updateHandler, params)).start();
	}
	/**
	 * 
	 * 登陆
	 * type为1是账号密码登陆，3是手机一键登陆
	 * */
	private void login(String userName, String password,int type) {

		// Shown before the request; loginHandler dismisses it on failure or non-phone success, and
		// updateHandler does so after the phone-account profile refresh.
		progressDialog.show();

		String cdId = ChannelUtils.getMetaData(AccountAssociateActivity.this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("phone", userName);
		params.put("password", password);
		// type is sent as text: 1 from the password dialog, 3 from the carrier number lookup, 0
		// from WeChat and QQ logins.
		params.put("type", type+"");
		String iccid = SimCardReader.getSimSerial(AccountAssociateActivity.this);
		if (iccid != null) {
			params.put("sim", iccid); 
		}
		String facility = DeviceInfo.getDeviceId(AccountAssociateActivity.this);
		if (facility != null) {
			params.put("facility", facility);
		}
		params.put("CDId", cdId);
		// Signature covers the channel id, the fixed string, user name and password; for WeChat
		// and QQ the password is empty, so only the open id is appended.
		params.put("sign", SignUtils.sign(cdId + "YOUR_SIGN_SALT" + userName + password));

		new Thread(new AssociatedAccountTask(AccountAssociateActivity.this, loginHandler, params))
				.start();
	}

	private void initData() {

		// Runs from onCreate so progressDialog and dialogHelper exist before any handler or login
		// path uses them.
		loginPrefs = new PrefsHelper(this);
		dialogHelper = new MessageHelper(this);
		progressDialog = dialogHelper.createProgressDialog("正在登录中");

		accountManager = AccountManager.getInstance(this);
		imageLoader = ((ReaderApplication) getApplication()).getImageLoader();
		tencent = Tencent.createInstance(APP_ID, this);// 创建实例

		String cdId = ChannelUtils.getMetaData(AccountAssociateActivity.this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", cdId);
		params.put("sign", SignUtils.sign(cdId + "YOUR_SIGN_SALT"));
		// Queries the current relevance state at start-up; this signature covers only the channel
		// id and the fixed string.
		new Thread(new GoRelevanceTask(AccountAssociateActivity.this, mergeHandler, params)).start();
	}

	private void initViews() {
		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("账号关联");

		avatarView = (CircleImageView) findViewById(R.id.current_pic);
		nickView = (TextView) findViewById(R.id.current_nick);
		associateButton = (Button) findViewById(R.id.btn_associate);

		associateButton.setOnClickListener(this);
	}

	/**
	 * Runs AuthFlowHelper first and requests SEND_SMS with code 104 only when it reports state 1;
	 * the answer reaches onSmsPermissionGranted or onSmsPermissionDenied through
	 * onRequestPermissionsResult and the proxy.
	 */
	private void requestSmsPermission() {
		AuthFlowHelper.start(this, new AuthFlowCallback() {
			@Override
			public void onResult(int state) {
				switch (state) {
				case 1:
					MPermissions.requestPermissions(AccountAssociateActivity.this,
							104, Manifest.permission.SEND_SMS);
					break;
                default:
                    break;
				}
			}
		});
	}

	/**
	 * Builds and shows the sign-in dialog for phone-type accounts: the delete button, skip and any
	 * cancel finish the activity, while sign-in, WeChat and QQ each start a login that
	 * loginHandler answers.
	 */
	private void showAssociateDialog() {
		View dialogView = View.inflate(this, R.layout.dialog_associate_account,
				null);
		View deleteView = dialogView.findViewById(R.id.btn_delete);
		deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				associateDialog.dismiss();
				AccountAssociateActivity.this.finish();
			}
		});

		 final EditText accountEt = (EditText) dialogView.findViewById(R.id.account_et);
		final EditText passwordEt = (EditText) dialogView.findViewById(R.id.password_et);
		ToggleButton passwordToggle = (ToggleButton) dialogView
				.findViewById(R.id.password_toggle);
		passwordToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passwordEt
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							passwordEt
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}

						// Keeps the cursor at the end of the password after the transformation
						// changes.
						passwordEt.setSelection(passwordEt.getText().length());
					}
				});

		dialogView.findViewById(R.id.associate_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String userName = accountEt.getText().toString().trim();
						String password = passwordEt.getText().toString().trim();

						// Both fields are trimmed first, so whitespace-only input counts as empty
						// and no request is sent.
						if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
							Toast.makeText(AccountAssociateActivity.this,
									"电话号码或密码不能为空！", Toast.LENGTH_LONG).show();
							return;
						}

						login(userName, password,1);
					}
				});
		dialogView.findViewById(R.id.skip).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						associateDialog.dismiss();
						AccountAssociateActivity.this.finish();
					}
				});
		dialogView.findViewById(R.id.weixin_login_iv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loginWeixin();
					}
				});
		dialogView.findViewById(R.id.qq_login_iv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loginQq();
					}
				});

		associateDialog = new AlertDialog.Builder(this,
				R.style.activity_dialog_style).setView(dialogView).create();
		// Outside touches are ignored, but a back press still cancels the dialog, and the cancel
		// listener then finishes the activity.
		associateDialog.setCanceledOnTouchOutside(false);
		associateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				AccountAssociateActivity.this.finish();
			}
		});

		Window associateWindow = associateDialog.getWindow();
		associateWindow.setGravity(Gravity.TOP);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp = associateWindow.getAttributes();
		// Width is the screen width less 12 pixels, for example 1068 on a 1080-pixel screen; with
		// TOP gravity, y puts the dialog 150 pixels down, drawn at 80% opacity.
		lp.width = metrics.widthPixels - 12;
		lp.y = 150;
		lp.alpha = 0.8f;
		associateWindow.setAttributes(lp);

		associateDialog.show();
	}

	/**
	 * Reloads userInfo and repaints name and avatar, using the portrait drawable while loading and
	 * on error; feature_merge 0 labels the button by account type, and any other value hides it.
	 */
	private void refreshUi() {
		userInfo = accountManager.getCurrentAccount();
		nickView.setText(userInfo.getString("feature_nick_name"));
		imageLoader.get(userInfo.getString("feature_face_url"),
						ImageLoader.getImageListener(avatarView,
								R.drawable.portrait,
								R.drawable.portrait));

		int isMerge = userInfo.getInt("feature_merge");

		if (isMerge == 0) {
			if (userInfo.getAccountType().equals("ACCOUNT_TYPE_PHONE")) {
				associateButton.setText("关联账号");
			} else {
				associateButton.setText("绑定手机号");
			}
		} else {
			associateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the WeChat result broadcast, unregisters itself at once so a later broadcast starts no
	 * second login, and logs in with the openId extra as type 0.
	 */
	private BroadcastReceiver weixinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AccountAssociateActivity.this.unregisterReceiver(weixinReceiver);
			String openId = intent.getStringExtra("openId");
			login(openId, "",0);
		}
	};

	/**
	 * 微信登录
	 */
	public void loginWeixin() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("yuelan.intent.action.weixin");
		// From API 33, dynamically registered receivers must state whether they are exported;
		// RECEIVER_NOT_EXPORTED keeps other apps from sending to this one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(weixinReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(weixinReceiver, filter);
		}

		// Asks WeChat for user-info scope; a false sendReq is reported as WeChat not installed,
		// and the receiver stays registered until it fires or onDestroy removes it.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		if (!((ReaderApplication) getApplication()).getWxApi().sendReq(req)) {
			Toast.makeText(this, "您还没有安装微信!", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * qq登录
	 */
	public void loginQq() {
		// Starts QQ login with scope all; the QQ SDK reports back to qqListener.
		tencent.login(AccountAssociateActivity.this, "all", qqListener);
	}
	private IUiListener qqListener = new IUiListener() {
		// Needs access_token, expires_in and openid all non-empty; it stores the token on the
		// Tencent instance and logs in with the open id as type 0, while any exception is
		// swallowed.
		protected void parseToken(JSONObject content) {
			try {
				String accessToken = content.getString("access_token");
				String expiresIn = content.getString("expires_in");
				String openId = content.getString("openid");
				if (!TextUtils.isEmpty(accessToken)
						&& !TextUtils.isEmpty(expiresIn)
						&& !TextUtils.isEmpty(openId)) {
					tencent.setAccessToken(accessToken, expiresIn);
					tencent.setOpenId(openId);
					login(openId, "",0);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			if (null != response) {
				JSONObject json = (JSONObject) response;
				if (null == json || json.length() != 0) {
					parseToken(json);
				}

			}
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(AccountAssociateActivity.this, "QQ登录失败：" + uiError.errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Reached through the proxy when SEND_SMS is granted; without a readable SIM serial it stops
	 * with a toast, otherwise it looks up the device number through BillingManager.
	 */
	@PermissionGrant(104)
	public void onSmsPermissionGranted() {
		if (SimCardReader.getSimSerial(this) == null) {
			Toast.makeText(this, "请插入SIM卡!", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		BillingManager.requestPhoneNumber(this,
				new CarrierCallback() {
					@Override
					public void onError(int err) {
						progressDialog.dismiss();
						Toast.makeText(AccountAssociateActivity.this,
								"本机号码获取失败！", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(JSONObject response) {
						progressDialog.dismiss();
						Toast.makeText(AccountAssociateActivity.this,
								"本机号码获取失败！", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(JSONObject response, final String phoneNum) {
						// The carrier lookup can finish after the activity has closed, in which
						// case nothing is done.
						if (isFinishing()) {
							return;
						}
						// The number is kept in the button tag so loginHandler can store it as the
						// bound phone after a successful type-3 login.
						associateButton.setTag(phoneNum);
						login(phoneNum, "",3);
					}
				
				});
	}
	@PermissionDenied(104)
	public void onSmsPermissionDenied() {
		Toast.makeText(this, "绑定本机号码需要允许发送短信！", Toast.LENGTH_LONG).show();
	}

	/*** 授权回调*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are passed on: Tencent request codes go to qqListener and all
		// others to the superclass.
		if (resultCode == RESULT_OK) {
			// 11101、10102 为腾讯 SDK 的请求码
			if (requestCode == 11101
					|| requestCode == 10102) {
				Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back finishes; the associate button opens the password dialog for phone accounts and
		// starts the SMS permission flow for all other account types.
		switch (v.getId()) {
		case R.id.header_back:
			AccountAssociateActivity.this.finish();
			break;
		case R.id.btn_associate:
			if (accountManager.getCurrentAccount().getAccountType().equals("ACCOUNT_TYPE_PHONE")) {
				showAssociateDialog();
			} else {
				requestSmsPermission();
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_associate_activity);
		initData();
		initViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Hands the system result to MPermissions, which dispatches by request code through the
		// generated proxy.
		MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume also gives userInfo its first value, which the handlers rely
		// on.
		refreshUi();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(weixinReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered: no WeChat login was started, or its result already came.
		}
		super.onDestroy();
	}
}
