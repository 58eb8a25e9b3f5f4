/*
 * Runs the reader's sign-in screen: password login, QQ and WeChat login, carrier one-key login,
 * and binding a phone number to the signed-in account. Server calls build a ConcurrentHashMap of
 * fields, most of them signed with an MD5 over the channel id, a fixed salt and key values. Each
 * call runs a task on a new Thread, and every reply handler reads what 1 as a JSON string in obj
 * and any other what as a network failure. loginHandler completes logins and uploads, and
 * associateHandler completes association requests; both update the shared account field, so it
 * must hold the right account before a request starts. The thirdPartyLogin flag, set before
 * loginQq or loginWeixin, decides whether a third-party result signs in a new account or is
 * associated with the current one through loginByPhone.
 */
package com.cydavel.ccreading.reader.activity;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.carrier.BillingManager;
import com.cydavel.carrier.CarrierCallback;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.CmccAuthHelper;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.util.InputValidator;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.AssociatedAccountTask;
import com.cydavel.ccreading.reader.task.CheckUserTask;
import com.cydavel.ccreading.reader.task.FacilityTask;
import com.cydavel.ccreading.reader.task.SendMessage4Task;
import com.cydavel.ccreading.reader.task.ShareUserTask;
import com.cydavel.ccreading.reader.task.UpdateBlindPhoneTask;
import com.cydavel.ccreading.reader.task.WeixinRegisterTask;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.LoginHelper;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.graphics.BackgroundView;
import com.tencent.connect.UserInfo;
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
 * Acts as its own click listener: onClick picks the action from the view id of each button that
 * initViews registers.
 */
public class LoginActivity extends BaseContextActivity implements View.OnClickListener {
	/**
	 * Built by showPhoneAuthDialog and kept in a field so that the dialog's own delete and skip
	 * buttons can dismiss it.
	 */
	private AlertDialog phoneAuthDialog;
	private AlertDialog authDialog;

	/** 腾讯接口 */
	private Tencent tencentApi;
	/**
	 * App id handed to Tencent.createInstance in initViews; it is static, so all instances share
	 * it.
	 */
	private static String qqAppId = "YOUR_QQ_APP_ID";

	/** 数据库交互 */
	private PrefsHelper appPrefs;
	/**
	 * Obtained in initViews; it creates accounts by type, saves them and returns the current one.
	 */
	private AccountManager accountManager;
	/**
	 * The account being signed in. Each login path replaces it through createAccount, or one-key
	 * login sets it through getCurrentAccount; loginHandler and associateHandler then fill in
	 * features and save it.
	 */
	private UserAccount account;

	/** 控件和对话框 */
	private EditText phoneEditText;
	private EditText passwordEditText;

	/**
	 * Created in initViews; it builds the loading dialog and shows the network-failure messages.
	 */
	private MessageHelper dialogHelper;
	/**
	 * Shown when a request starts and dismissed by the reply handlers, so each started request
	 * relies on a handler reply to hide it again.
	 */
	private Dialog loadingDialog;
	/**
	 * Created again by each showAssociateDialog call and bound to that dialog's send-code button.
	 */
	private Handler countdownHandler;

	/**
	 * Selects the username check in the binding dialog: 1 accepts phone numbers only, 2 accepts
	 * emails only, and any other value accepts either; this class never changes it from 0.
	 */
	private int accountType = 0;
	/**
	 * False for the QQ and WeChat buttons on the main screen and true for the ones in the binding
	 * dialog. When it is true, the returned open id goes to loginByPhone with type 0, so it is
	 * associated with the current account instead of creating a new QQ or WeChat account.
	 */
	private boolean thirdPartyLogin = false;

	/**
	 * Remembered by loginByPhone so that associateHandler can tell, when the reply arrives,
	 * whether a SIM number (type 3) was submitted and which number it was.
	 */
	private int bindType;
	private String phoneNumber;
	private Intent loginStateIntent;
	/**
	 * Handles replies from CheckUserTask, WeixinRegisterTask and FacilityTask. It is created as a
	 * field of the activity, so it is bound to the main thread's looper and its code may touch
	 * views and dialogs.
	 */
	Handler loginHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.log("查看loginHandler" + msg.what);
			// A reply can arrive after the user has left the screen; the check skips the toasts,
			// dialogs and account updates for an activity that is already finishing.
			if (isFinishing())
			{//正在关闭时不再处理
				return;
			}
			switch (msg.what) {
				case 1:
					try {
						JSONObject login = new JSONObject((String) msg.obj);
						JSONObject head = login.getJSONObject("head");
						String flag = head.getString("flag");
						// A head flag of "0" means success; any other flag is reported as a wrong
						// username or password, whatever the server's reason.
						if (flag.equals("0")) {
							JSONObject content = login.optJSONObject("content");
							if (content == null) {
								Toast.makeText(LoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
							} else {

								Toast.makeText(
										LoginActivity.this,
										"登入成功，开启文学世界的穿越之旅", Toast.LENGTH_LONG).show();
								JSONObject user = content.optJSONObject("user");
								if (user == null) {
									Toast.makeText(LoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
								} else {
									// Profile fields are copied into the account before it is
									// saved below; if the user object is missing, only an error
									// toast is shown and the flow goes on to the wallet and token.
									account.setFeature("feature_user_id", user.optString("userId"));
									account.setFeature("feature_nick_name", user.optString("userNickname"));
									account.setFeature("feature_face_url", user.optString("userBigImage"));
									// The server sends sex as text: "男" maps to "1", and anything
									// else, including a missing value, maps to "0".
									account.setFeature("feature_sex", "男".equals(user.optString("userSex")) ? "1" : "0");
									account.setFeature("feature_email", user.optString("userMail"));
								}

								JSONObject wallet = content.optJSONObject("wallet");
								if (wallet == null) {
									Toast.makeText(LoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
								} else {
									account.setFeature("feature_balance", wallet.optString("money"));
								}


								// optString returns an empty string when the key is absent, so in
								// that case a token stored by an earlier login stays in prefs.
								String token = content.optString("token");
								if(!token.equals("")){
									appPrefs.putString("token", token);
								}

								// The account is saved before the phone check, so it persists even
								// when the binding dialog opens next and the user leaves without
								// binding.
								accountManager.saveAccount(account);
								// feature_open_uid holds the typed username or phone for password
								// and phone logins, and the open id or union id for QQ and WeChat
								// logins.
								appPrefs.putString("login_phonenum", account.getFeature("feature_open_uid"));


								JSONObject profile = content.optJSONObject("profile");
								// The profile may be missing, which gives null here; the check
								// below also treats the text "null" and an empty value as no bound
								// number.
								String phoneNumber = profile == null ? null : profile.optString("sysPhone");



								if(!TextUtils.isEmpty(phoneNumber)){
									account.setFeature("feature_phone_num", phoneNumber);

									// 设置是否使用移动计费权限
									ApiConfig.cmccLoginState = CmccAuthHelper.checkCmccLogin(SimCardReader.getImsi(LoginActivity.this),
											NetworkUtils.getNetworkInfo(LoginActivity.this), phoneNumber);

									// The carrier check result is kept in the static
									// ApiConfig.cmccLoginState, and the account flag becomes true
									// only when that value is 1.
									account.setFeature("feature_cmcc_login", ApiConfig.cmccLoginState == 1);

								}

								// If no phone is bound, the activity stays open and shows the
								// binding dialog. If a phone is bound, the login-state broadcast
								// is sent and the activity closes with RESULT_OK.
								if(phoneNumber == null||phoneNumber.equals("null")||phoneNumber.equals("")){

									Toast.makeText(LoginActivity.this,"完成手机号码绑定，便能领取注册大礼", Toast.LENGTH_SHORT).show();
									showAssociateDialog();


								}else{
									//登录成功后的广播
									loginStateIntent = new Intent("cydavel.intent.action.login.state");
									loginStateIntent.putExtra("loginstate", "finsh");
									LoginActivity.this.sendBroadcast(loginStateIntent);

									setResult(RESULT_OK);
									LoginActivity.this.finish();
								}

								// Runs on both branches above, even after finish() has been
								// called; ShareUserTask gets a null handler, so no reply is
								// processed for this report.
								String userId = account.getFeature("feature_user_id");
								String channelId = ChannelUtils.getMetaData(LoginActivity.this,
										"Dream_Reader_CHANNELID");
								ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
								concurrentHashMap.put("userId",userId);
								concurrentHashMap.put("osVersion", DeviceInfo.getOsVersion());
								concurrentHashMap.put("phoneModel", DeviceInfo.getPhoneModel());
								concurrentHashMap.put("mobileManufacturer", DeviceInfo.getManufacturer());
								concurrentHashMap.put("GPU", BackgroundView.gpuInfo);
								concurrentHashMap.put("facility", DeviceInfo.getFacility(LoginActivity.this));
								concurrentHashMap.put("CDId",channelId);
								// The sign is an MD5 of the channel id, the fixed salt and the
								// user id, concatenated in that order with no separators.
								concurrentHashMap.put("sign",
										SignUtils
												.md5(channelId
														+ "YOUR_SIGN_SALT"
														+ userId));
								new Thread(new ShareUserTask(LoginActivity.this, null, concurrentHashMap)).start();
							}



						} else {
							Toast.makeText(LoginActivity.this, "用户名或密码错误,请重新输入！", Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						Toast.makeText(LoginActivity.this, "登录出错,请稍后再试!", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
					// Dismissed after every what-1 reply, whether it succeeded or failed to parse,
					// and also on the paths that already called finish().
					loadingDialog.dismiss();
					break;
				// Any other what counts as a network failure: a message is shown, the loading
				// dialog is closed, and the activity finishes only when authDialog is showing.
				default:
					dialogHelper.showMessage("网络连接失败，请稍后再试!");
					loadingDialog.dismiss();
					if (authDialog != null && authDialog.isShowing())
					{
						finish();
					}
					break;
			}
		}
	};

	/**
	 * Handles replies from the AssociatedAccountTask that loginByPhone starts, which links a
	 * number or a third-party open id to the account in the field.
	 */
	Handler associateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.log("associateHandler" + msg.obj);
			if (isFinishing()) return;
			switch (msg.what) {
				case 1:
					try {
						JSONObject login = new JSONObject((String) msg.obj);
						JSONObject head = login.getJSONObject("head");
						String flag = head.getString("flag");
						if (flag.equals("0")) {
							Toast.makeText(LoginActivity.this,
									"关联成功，开启文学世界的穿越之旅", Toast.LENGTH_LONG).show();

							// 有本机号码提交到后台了
							if (bindType == 3) {
								// Type 3 is set only by onPhoneBindPermissionGranted, where the
								// number came from BillingManager.requestPhoneNumber; that is why
								// it is stored as the account's phone and marked as verified.
								account.setFeature("feature_phone_num", phoneNumber);

								// 设置是否使用移动计费权限
								ApiConfig.cmccLoginState = CmccAuthHelper.checkCmccLogin(SimCardReader.getImsi(LoginActivity.this),
										NetworkUtils.getNetworkInfo(LoginActivity.this), phoneNumber);

								account.setFeature("feature_cmcc_login", ApiConfig.cmccLoginState == 1);

								account.setFeature("feature_phone_verified", true);
							}

							// feature_merge 1 marks the account as associated; it is saved before
							// the branch below, so phone accounts keep the flag even if the device
							// registration that follows fails.
							account.setFeature("feature_merge", 1);
							accountManager.saveAccount(account);

							// Phone accounts also register the device through submitPhoneNumber,
							// whose reply comes back to loginHandler; other account types close
							// with RESULT_OK at once.
							if (account.getType().equals("ACCOUNT_TYPE_PHONE")) {
								submitPhoneNumber(account);
							} else {
								setResult(RESULT_OK);
								finish();
							}
						} else {
							loadingDialog.dismiss();
							// On failure the server's desc is shown, with a default text when desc
							// is absent; the activity stays open so the user can try again.
							String desc = head.optString("desc", "关联失败！");
							Toast.makeText(LoginActivity.this, desc, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						dialogHelper.showMessage("数据解析错误!");
						loadingDialog.dismiss();
					}
					break;
				default: {
					dialogHelper.showMessage("网络连接失败，请稍后再试!");
					loadingDialog.dismiss();
					break;
				}
			}
		}
	};

	/**
	 * Receives the QQ authorization result, which onActivityResult passes on through
	 * Tencent.onActivityResultData.
	 */
	private IUiListener qqLoginListener = new IUiListener() {
		@Override
		public void onCancel() {}

		protected void handleAuthResponse(JSONObject jsonResponse) {
			try {
				String accessToken = jsonResponse.getString("access_token");
				String expiresIn = jsonResponse.getString("expires_in");
				String openId = jsonResponse.getString("openid");
				// The token and open id are stored in tencentApi so that the UserInfo request
				// below is authorized. In binding mode the open id is associated with the current
				// account through loginByPhone, with an empty password and type 0, and the flow
				// ends there.
				if (TextUtils.isEmpty(accessToken) == false && TextUtils.isEmpty(expiresIn) == false
						&& TextUtils.isEmpty(openId) == false) {
					tencentApi.setAccessToken(accessToken, expiresIn);
					tencentApi.setOpenId(openId);

					if (thirdPartyLogin) {
						loginByPhone(openId, "", 0);
						return ;
					}
				}

				// Also reached when a field is empty; the profile reply goes to
				// qqUserInfoListener. A missing key makes getString throw, and the empty catch
				// ends the flow without a message.
				UserInfo userInfo = new UserInfo(LoginActivity.this, tencentApi.getQQToken());
				userInfo.getUserInfo(qqUserInfoListener);
			} catch (Exception e) {}
		}

		@Override
		public void onComplete(Object response) {

			// A null or empty response returns at once, without a message and without changing the
			// loading dialog.
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			// 成功后执行的方法
			handleAuthResponse(jsonResponse);

		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(LoginActivity.this, "QQ登录失败：" + e.errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Second QQ step: builds a new QQ account from the profile and from the token and open id held
	 * by tencentApi, then registers it through uploadAccount.
	 */
	IUiListener qqUserInfoListener = new IUiListener() {

		@Override
		public void onError(UiError error) {}

		@Override
		public void onComplete(Object response) {
			JSONObject jsonObject = (JSONObject) response;

			account = accountManager.createAccount("ACCOUNT_TYPE_QQ");
			account.setFeature("feature_open_uid", tencentApi.getOpenId());
			account.setFeature("feature_open_access_token", tencentApi.getAccessToken());
			// getExpiresIn is numeric; prefixing an empty string turns it into text, because every
			// account feature set here is given as a string.
			account.setFeature("feature_open_expire_time", "" + tencentApi.getExpiresIn());
			account.setFeature("feature_nick_name", jsonObject.optString("nickname"));
			account.setFeature("feature_sex", "男".equals(jsonObject.optString("gender")) ? "1" : "0");

			account.setFeature("feature_face_url", jsonObject.optString("figureurl_qq_1"));

			uploadAccount(account);
		}

		@Override
		public void onCancel() {}
	};

	/**
	 * Registered by loginWeixin for the WeChat result broadcast. It unregisters itself on the
	 * first delivery, so each loginWeixin call handles exactly one result.
	 */
	private BroadcastReceiver weixinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(weixinReceiver);
			String openId = intent.getStringExtra("openId");

			// In binding mode only the openId extra is used; it is associated with the current
			// account instead of creating a WeChat account.
			if (thirdPartyLogin) {
				loginByPhone(openId, "", 0);
				return;
			}

			String unionId = intent.getStringExtra("unionId");
			String accessToken = intent.getStringExtra("accessToken");
			String refreshToken = intent.getStringExtra("refreshToken");
			String expireTime = intent.getStringExtra("expireIn");
			String nickName = intent.getStringExtra("nickName");
			String sex = intent.getStringExtra("gender");
			String faceUrl = intent.getStringExtra("iconUrl");

			account = accountManager.createAccount("ACCOUNT_TYPE_WEIXIN");
			// unionId is preferred as the account uid, and openId is used only when the broadcast
			// carries no unionId.
			account
			.setFeature("feature_open_uid", unionId != null ? unionId : openId);
			account.setFeature("feature_open_access_token", accessToken);
			account.setFeature("feature_open_refresh_token", refreshToken);
			account.setFeature("feature_open_expire_time", expireTime);
			account.setFeature("feature_nick_name", nickName);
			account.setFeature("feature_sex", sex);
			account.setFeature("feature_face_url", faceUrl);
			uploadAccount(account);
		}

	};

	/**
	 * Registers or signs in a QQ or WeChat account on the server by sending the profile, a sysFlag
	 * derived from the account type, and device details. The reply goes to loginHandler, which
	 * stores the user data and token.
	 */
	private void uploadAccount(UserAccount account){
		String channelId = ChannelUtils.getMetaData(LoginActivity.this,
				"Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
		concurrentHashMap.put("userFlag", account.getFeature("feature_open_uid")); // openid
		concurrentHashMap.put("userNickname", account.getFeature("feature_nick_name"));
		concurrentHashMap.put("userSex", account.getFeature("feature_sex"));
		concurrentHashMap.put("urlImagePath",
				account.getFeature("feature_face_url")); // 头像

		String accountType = account.getType();
		// Any type other than the three named here sends no sysFlag at all.
		if ("ACCOUNT_TYPE_WEIBO".equals(accountType)) {
			concurrentHashMap.put("sysFlag", "sina");
		} else if ("ACCOUNT_TYPE_QQ".equals(accountType)) {
			concurrentHashMap.put("sysFlag", "qq");
		} else if ("ACCOUNT_TYPE_WEIXIN".equals(accountType)) {
			concurrentHashMap.put("sysFlag", "weixin");
		}
		concurrentHashMap.put("imei", DeviceInfo.getImei(LoginActivity.this));
		concurrentHashMap.put("resolution",
				DeviceInfo.getResolution(LoginActivity.this));
		concurrentHashMap.put("osVersion", DeviceInfo.getOsVersion());
		concurrentHashMap.put("phoneModel", DeviceInfo.getPhoneModel());
		concurrentHashMap.put("mobileManufacturer", DeviceInfo.getManufacturer());
		concurrentHashMap.put("GPU", BackgroundView.gpuInfo);
		concurrentHashMap.put("facility",
				DeviceInfo.getFacility(LoginActivity.this));
		concurrentHashMap.put("CDId",channelId);
		// The sign covers the channel id, the salt and the open uid only; nicknames and device
		// fields are not part of it.
		concurrentHashMap.put("sign",
				SignUtils
				.md5(channelId
						+ "YOUR_SIGN_SALT"
						+ account.getFeature("feature_open_uid")));
		// The loading dialog is not shown by this method, but loginHandler dismisses it when the
		// reply arrives.
		new Thread(new WeixinRegisterTask(LoginActivity.this, loginHandler,
				concurrentHashMap)).start();
	}
	// 一键登录后弹框验证手机号
	private void showPhoneAuthDialog(String phoneNumber) {
		// Used after one-key login (page 2): the number field is prefilled, the user types a
		// password, and the login button checks it through loginWithPhone with associated set to
		// "associated".
		View dialogView = View.inflate(this, R.layout.dialog_phone_authentication, null);
		dialogView.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneAuthDialog.dismiss();
				finish();
			}
		});
		final EditText phoneEditText = (EditText) dialogView.findViewById(R.id.account_et);
		phoneEditText.setText(phoneNumber);
		// Disabled so that the password is checked against the exact number returned by one-key
		// login.
		phoneEditText.setEnabled(false);
		final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.password_et);

		ToggleButton passwordToggle = (ToggleButton) dialogView.findViewById(R.id.password_toggle);
		passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Changing the transformation method is followed by putting the cursor back at the
				// end of the text.
				passwordEditText.setSelection(passwordEditText.getText().length());
			}
		});

		dialogView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNumber = phoneEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				loginWithPhone(phoneNumber, password, "associated");

			}
		});

		// Skipping, like the delete button, finishes the whole activity and not only the dialog.
		dialogView.findViewById(R.id.skip_tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneAuthDialog.dismiss();
				finish();
			}
		});
		phoneAuthDialog =
		new AlertDialog.Builder(this, R.style.activity_dialog_style)
			.setView(dialogView)
			.create();

		Window window = phoneAuthDialog.getWindow();
		window.setGravity(Gravity.TOP); // 显示在屏幕顶部
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The dialog sits at the top of the screen, 12 px narrower than the display, 150 px down
		// and 80% opaque; for example, a 1080 px wide display gives a 1068 px wide dialog.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = metrics.widthPixels - 12;
		lp.y= 150;
		lp.alpha=0.8f;


		window.setAttributes(lp);
		phoneAuthDialog.show();
	}

	/** 登录请求 , 有密登入个人用这个 */

	private void loginWithPassword(String username, String password){
		// Both fields must be non-empty, after onClick trims them; otherwise only a toast appears,
		// and no account or request is created.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			// The account is created before the request starts, so that loginHandler can fill it
			// in and save it when the reply arrives.
			account = accountManager.createAccount("ACCOUNT_TYPE_BASE_ACCOUNT");//个人登入账户
			account.setFeature("feature_open_uid", username);
			loadingDialog.show();//弹起加载框

			String channelId = ChannelUtils.getMetaData(LoginActivity.this,
					"Dream_Reader_CHANNELID");//获取渠道

			ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
			concurrentHashMap.put("userName", username);
			concurrentHashMap.put("sysPassword", password);
			concurrentHashMap.put("imei", DeviceInfo.getImei(LoginActivity.this));
			concurrentHashMap.put("resolution", DeviceInfo.getResolution(LoginActivity.this));
			concurrentHashMap.put("osVersion", DeviceInfo.getOsVersion());
			concurrentHashMap.put("phoneModel", DeviceInfo.getPhoneModel());
			concurrentHashMap.put("mobileManufacturer", DeviceInfo.getManufacturer());
			concurrentHashMap.put("GPU", BackgroundView.gpuInfo);
			concurrentHashMap.put("facility", DeviceInfo.getFacility(LoginActivity.this));
			concurrentHashMap.put("CDId", channelId);
			concurrentHashMap.put("logFlag", "1");
			// Here the password is part of the sign input: MD5 over the channel id, the salt, the
			// username and the password, in that order.
			concurrentHashMap.put("sign", SignUtils.md5(channelId + "YOUR_SIGN_SALT" + username + password));

			// The reply goes to loginHandler case 1; a flag other than "0" leaves this unsaved
			// account in the field until the next attempt replaces it.
			new Thread(new CheckUserTask(LoginActivity.this, loginHandler,
					concurrentHashMap)).start();
		} else {
			Toast.makeText(LoginActivity.this, "邮箱/手机号和密码不能为空！", Toast.LENGTH_LONG).show();
		}
	}

	// 微信，qq,电信登录专用
	private void loginByPhone(String phoneNumber, String password, int bindType) {
		// Associates a number with the account already held in the field, or a QQ/WeChat open id
		// passed in its place (type 0), or a SIM number (type 3). associateHandler writes to that
		// field, so a login must have set it first.
		if (!this.isFinishing()) {
			this.loadingDialog.show();
			// Stored for associateHandler, which reads both values when the reply comes back.
			this.phoneNumber = phoneNumber;
			this.bindType = bindType;
			String channelId = ChannelUtils.getMetaData(this,
					"Dream_Reader_CHANNELID");
			ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
			concurrentHashMap.put("phone", phoneNumber);
			concurrentHashMap.put("password", password);
			concurrentHashMap.put("type", "" + bindType);

			// sim is sent only when an IMSI can be read; without one, the request simply omits the
			// field.
			String imsi = SimCardReader.getImsi(this);
			if (imsi != null) {
				concurrentHashMap.put("sim", imsi);
			}
			concurrentHashMap.put("facility", DeviceInfo.getFacility(this));
			concurrentHashMap.put("CDId", channelId);
			concurrentHashMap.put("sign", SignUtils.md5(channelId + "YOUR_SIGN_SALT"
					+ phoneNumber + password));
			new Thread(new AssociatedAccountTask(LoginActivity.this, this.associateHandler,
					concurrentHashMap)).start();
		}
	}

	private void loginWithPhone(String phoneNumber, String password, String associated) {
		// Only the password is checked here; the phone comes from the disabled field that
		// showPhoneAuthDialog fills in.
		if (!TextUtils.isEmpty(password)) {
			loadingDialog.show();
			// Replaces whatever account the field held with a new phone account; loginHandler
			// saves it if the server accepts the password.
			account = accountManager.createAccount("ACCOUNT_TYPE_PHONE");
			account.setFeature("feature_open_uid", phoneNumber);

			String channelId = ChannelUtils.getMetaData(LoginActivity.this,
					"Dream_Reader_CHANNELID");
			ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
			concurrentHashMap.put("phone", phoneNumber);
			concurrentHashMap.put("password", password);
			concurrentHashMap.put("facility", DeviceInfo.getFacility(LoginActivity.this));
			// The associated value is passed through as given; the only caller in this class
			// passes "associated".
			concurrentHashMap.put("associated", associated);
			concurrentHashMap.put("CDId", channelId);
			concurrentHashMap
			.put("sign",
					SignUtils
					.md5(channelId
							+ "YOUR_SIGN_SALT"
							+ phoneNumber
							+ password));
			new Thread(new CheckUserTask(LoginActivity.this, loginHandler,
					concurrentHashMap)).start();
		} else {
			Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Registers the device for a phone account after association, sending feature_open_uid as the
	 * phone and the IMSI when one is available. The reply is handled by loginHandler.
	 */
	private void submitPhoneNumber(UserAccount account){
		String channelId = ChannelUtils.getMetaData(LoginActivity.this,
				"Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
		concurrentHashMap.put("phone", account.getFeature("feature_open_uid"));
		concurrentHashMap.put("facility", DeviceInfo.getFacility(LoginActivity.this));

		String imsi = SimCardReader.getImsi(this);
		if (imsi != null) {
			concurrentHashMap.put("sim", imsi);
		}
		concurrentHashMap.put("CDId", channelId);
		concurrentHashMap
		.put("sign",
				SignUtils
				.md5(channelId
						+ "YOUR_SIGN_SALT"
						+ account.getFeature("feature_open_uid")));
		new Thread(new FacilityTask(LoginActivity.this, loginHandler,
				concurrentHashMap)).start();
	}

	/**
	 * Must run before any click or reply handling: every login path and handler uses the appPrefs,
	 * dialogs, accountManager and tencentApi that it creates.
	 */
	private void initViews() {
		appPrefs = new PrefsHelper(this);

		dialogHelper = new MessageHelper(this);
		loadingDialog = dialogHelper.createLoadingDialog("正在登录中");

		phoneEditText = (EditText) findViewById(R.id.login_phone_edittext);
		passwordEditText = (EditText) findViewById(R.id.login_pass_edittext);

		findViewById(R.id.control_close).setOnClickListener(this);
		findViewById(R.id.login_button).setOnClickListener(this);

		ToggleButton passwordToggle = (ToggleButton) findViewById(R.id.password_toggle);
		passwordToggle
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					passwordEditText
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {
					passwordEditText
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
				passwordEditText.setSelection(passwordEditText.getText()
						.length());
			}
		});


		findViewById(R.id.login_button_one_key_binding).setOnClickListener(this);
		findViewById(R.id.register_tv).setOnClickListener(this);
		findViewById(R.id.reset_tv).setOnClickListener(this);
		findViewById(R.id.weixin_login_iv).setOnClickListener(this);
		findViewById(R.id.qq_login_iv).setOnClickListener(this);


		accountManager = AccountManager.getInstance(this);
		// Created once per activity instance; loginQq and the QQ listeners all go through this
		// instance.
		tencentApi = Tencent.createInstance(qqAppId, LoginActivity.this);//腾讯接口


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with these two codes are parsed by the QQ SDK and delivered to qqLoginListener;
		// the superclass does not see them.
		if (requestCode == 11101 || requestCode == 10102) {
			// QQ登录回调
			Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}else if (requestCode == 0) {
			// Request code 0 is used for both ConvenientLoginActivity and RegisterActivity;
			// returning from either one finishes this screen, whatever the result code.
			finish();
		}else {
			// For code 4, a RESULT_CANCELED result shows a toast and then closes with RESULT_OK
			// one second later; any other result closes with RESULT_OK at once.
			if (requestCode ==4){
				if(resultCode==RESULT_CANCELED){
					Toast.makeText(LoginActivity.this, "您已放弃领取福利的机会", Toast.LENGTH_LONG).show();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_OK);
							LoginActivity.this.finish();
						}
					}, 1000);
				}else {
					setResult(RESULT_OK);
					LoginActivity.this.finish();
				}
			}
			// Only codes other than the QQ codes and 0 reach the superclass, after the code-4
			// handling above.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.weixin_login_iv:
				// The main-screen buttons clear the binding flag, so their result creates and
				// uploads a new QQ or WeChat account.
				thirdPartyLogin = false;
				loginWeixin();
				break;
			case R.id.qq_login_iv:
				thirdPartyLogin = false;
				loginQq();
				break;
			case R.id.login_button:
				loginWithPassword(phoneEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
				break;
			case R.id.login_button_one_key_binding:
				// An empty stored token means no login has been saved, because loginHandler writes
				// the token only after a successful login; only then is one-key login opened.
				if(appPrefs.getString("token", "").equals("")){
					startActivityForResult(new Intent(this, ConvenientLoginActivity.class), 0);
				}else
				{
					Toast.makeText(LoginActivity.this, "您已经登录,无需再登录", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.register_tv:
				startActivityForResult(new Intent(this, RegisterActivity.class), 0);
				break;
			case R.id.control_close:
				// RESULT_CANCELED tells the caller that the user closed the screen, while the
				// login paths above end with RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.reset_tv:
				startActivity(new Intent(this, ResetActivity.class));
				break;
			default:
				break;
		}
	}

	// 绑定手机号对话框
	private void showAssociateDialog(){
		// Binding dialog for an account with no phone. The user can request an SMS code and bind a
		// number, or link a QQ or WeChat account instead; the delete button, skip and back each
		// finish the activity.
		final Dialog dialog = new Dialog(LoginActivity.this, R.style.cust_dialog);
		View dialogView = View.inflate(LoginActivity.this,R.layout.dialog_associate_account, null);
		dialogView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		final EditText usernameEt = (EditText) dialogView.findViewById(R.id.account_et);
		final EditText passwordEt = (EditText) dialogView.findViewById(R.id.password_et);
		final TextView sendCodeTv = (TextView) dialogView.findViewById(R.id.bindmobile_btn_tv);
		final Button associateBtn = (Button) dialogView.findViewById(R.id.associate_btn);


		// Each message n above 0 shows n, stores it in the button tag and posts n-1 one second
		// later. For example, 60 counts down through 59, 58 and so on, and about 60 s later 0
		// restores the label and the tag.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						sendCodeTv.setEnabled(true);
						sendCodeTv.setText("获取验证码");
						sendCodeTv.setTag(msg.what);
						break;
					default:
						sendEmptyMessageDelayed(msg.what - 1, 1000);
						sendCodeTv.setText(msg.what + "s后可重新发送");
						sendCodeTv.setTag(msg.what);
						break;
				}
				super.handleMessage(msg);
			}
		};


		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit of either field and recomputes the enabled state of the
				// send-code and associate buttons.
				String username = usernameEt.getText().toString().trim();
				boolean hasUsername;
				if (accountType == 1) {
					hasUsername = InputValidator.isPhoneNumber(username);
				} else if (accountType == 2) {
					hasUsername = InputValidator.isEmail(username);
				} else {
					hasUsername = InputValidator.isPhoneNumber(username)
							| InputValidator.isEmail(username);
				}

				// The send-code button is enabled only when the username passes the check and the
				// countdown tag is 0, so typing during a countdown cannot re-enable it. The tag
				// must already be an Integer, which the setTag(0) below provides before the dialog
				// is shown.
				sendCodeTv.setEnabled(hasUsername
						&& (Integer) sendCodeTv.getTag() == 0);

				boolean canAssociate = hasUsername;
				if (canAssociate) {
					// Associate needs a valid username plus a second field that passes
					// isValidPassword; that second field is what the bind request sends as the
					// captcha.
					canAssociate &= InputValidator.isValidPassword(passwordEt
							.getText().toString());
				}
				associateBtn.setEnabled(canAssociate);
			}
		};
		// Reply from UpdateBlindPhoneTask. Success stores the phone on the current account and
		// closes with RESULT_OK after 2 s; a failure flag, a parse error or a network error each
		// close with result code 1 after 3 s.
		final Handler bindHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LogUtil.log("查看" + (String) msg.obj);
				switch (msg.what) {
					case 1:
						try {
							JSONObject jsonObject = new JSONObject((String) msg.obj);
							JSONObject head = jsonObject.getJSONObject("head");
							String flag = head.getString("flag");
							if (flag.equals("0")) {//绑定成功的话
								Toast.makeText(LoginActivity.this, "绑定成功!", Toast.LENGTH_SHORT).show();
								// Writes to the account that AccountManager holds as current, not
								// to this activity's account field.
								AccountManager.getInstance(LoginActivity.this).getCurrentAccount().setFeature("feature_phone_num", usernameEt.getText().toString().trim());
								new Handler().postDelayed(new Runnable() {
									public void run() {
										setResult(RESULT_OK);
										LoginActivity.this.finish();
									}
								}, 2000);
							} else {
								Toast.makeText(LoginActivity.this, head.getString("desc") + "，请稍后在账户安全中重新绑定", Toast.LENGTH_LONG).show();
								new Handler().postDelayed(new Runnable() {
									public void run() {
										setResult(1);
										LoginActivity.this.finish();
									}
								}, 3000);
							}
						} catch (JSONException je) {
							je.printStackTrace();
							Toast.makeText(LoginActivity.this, "数据解析错误，请稍后在账户安全中重新绑定", Toast.LENGTH_SHORT).show();
							new Handler().postDelayed(new Runnable() {
								public void run() {
									setResult(1);
									LoginActivity.this.finish();
								}
							}, 3000);
						}
						break;
					default:
						Toast.makeText(LoginActivity.this, "网络连接失败，请稍后在账户安全中重新绑定", Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								setResult(1);
								LoginActivity.this.finish();
							}
						}, 3000);
						break;
				}
			}
		};

		// 绑定点击事件
		associateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = usernameEt.getText().toString().trim();
				String code = passwordEt.getText().toString().trim();
				// Both fields are checked again here, independently of the enabled state the
				// TextWatcher set.
				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
					Toast.makeText(LoginActivity.this, "电话号码或密码不能为空！", Toast.LENGTH_LONG).show();
				} else {
					ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
					String channelId = ChannelUtils.getMetaData(LoginActivity.this, "Dream_Reader_CHANNELID");

					map.put("CDId", channelId);
					map.put("sysPhone",phone);
					map.put("captcha",code);
					// This sign uses Md5Utils over the channel id, the salt and the phone only;
					// the captcha is not part of it.
					map.put("sign", Md5Utils.stringMd5(channelId + "YOUR_SIGN_SALT" + phone));
					new Thread(new UpdateBlindPhoneTask(LoginActivity.this,bindHandler, map)).start();
				}
			}
		});


		// 发送手机验证码，发送验证码成功后回调处理计时器和验证码状态
		Handler sendCodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LogUtil.log("查看" + msg.obj);
				if (isFinishing()) return;
				switch (msg.what) {
					case 1:
						try {
							JSONObject jo = new JSONObject((String) msg.obj);
							JSONObject head = jo.getJSONObject("head");
							LogUtil.log("登录:" + head.getString("flag"));
							String flag = head.getString("flag");

							// On success the button is disabled and the countdown starts at 60, so
							// it is re-enabled when the count reaches 0. On failure the server's
							// desc is shown and the button stays usable.
							if (flag.equals("0")) {
								Toast.makeText(LoginActivity.this, "发送验证码成功!", Toast.LENGTH_LONG).show();
								sendCodeTv.setEnabled(false);
								// 计时器
								countdownHandler.sendEmptyMessage(60);
							} else {
								String desc = head.getString("desc");
								Toast.makeText(LoginActivity.this, desc,Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginActivity.this, "数据解析错误!",Toast.LENGTH_LONG).show();
						}
						break;
					default:
						dialogHelper.showMessage("获取验证码连接失败，请稍后再试!");
						break;
				}
			}
		};

		usernameEt.addTextChangedListener(textWatcher);
		passwordEt.addTextChangedListener(textWatcher);


		// Tag 0 means no countdown is running; the TextWatcher casts this tag to Integer on every
		// edit.
		sendCodeTv.setTag(0);
		sendCodeTv.setOnClickListener(new View.OnClickListener() {
			//获取手机号码发送验证码

			@Override
			public void onClick(View v) {
				String username = usernameEt.getText().toString();
				if (!TextUtils.isEmpty(username)) {
					if (InputValidator.isPhoneNumber(username)) {
						ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<String, String>();
						String channelId = ChannelUtils.getMetaData(LoginActivity.this,
								"Dream_Reader_CHANNELID");
						// The stored value under "md5hash_tool" is mixed into the sign; "0"
						// replaces it only when getString returns null, not when it returns an
						// empty string.
						String storedHash = appPrefs.getString("md5hash_tool", "");
						String md5hash = storedHash == null ? "0" : storedHash;
						concurrentHashMap.put("phone", usernameEt.getText().toString().trim());
						concurrentHashMap.put("CDId", channelId);
						// The sign here is MD5 over the username as typed, an underscore and that
						// stored value; the phone field itself is sent trimmed.
						concurrentHashMap.put("sign",SignUtils.md5(username+"_"+md5hash));
						new Thread(new SendMessage4Task(LoginActivity.this,sendCodeHandler,concurrentHashMap)).start();
					} else {
						Toast.makeText(LoginActivity.this, "请重新输入账户/手机号码!",Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(LoginActivity.this, "账户不能为空!", Toast.LENGTH_LONG).show();
				}
			}
		});
		dialogView.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialogView.findViewById(R.id.weixin_login_iv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These buttons set the binding flag, so the QQ or WeChat result is associated
				// with the current account through loginByPhone instead of starting a new login.
				thirdPartyLogin = true;
				loginWeixin();
			}
		});
		dialogView.findViewById(R.id.qq_login_iv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thirdPartyLogin = true;
				loginQq();
			}
		});
		// Touches outside the dialog are ignored, but back still cancels it, and this listener
		// then finishes the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = DensityUtils.dp2px(100);
		params.height = DensityUtils.dp2px(100);
		dialog.getWindow().setAttributes(params);
		dialog.setContentView(dialogView, params);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Starts QQ authorization with scope "all"; the result comes back through onActivityResult to
	 * qqLoginListener.
	 */
	private void loginQq(){
		tencentApi.login(this, "all", qqLoginListener);
	}

	private void loginWeixin(){

		// The receiver is registered before the auth request is sent, so a result broadcast cannot
		// arrive before anything is listening for it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("yuelan.intent.action.weixin");
		// From Android 13 the receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(weixinReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(weixinReceiver, intentFilter);
		}

		// 调用微信接口
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		// A false return from sendReq is reported as WeChat not being installed; the receiver
		// registered above stays registered in that case.
		if (!((ReaderApplication)getApplication()).getWxApi().sendReq(req)) {
			Toast.makeText(LoginActivity.this, "您还没有安装微信!", Toast.LENGTH_LONG).show();
		}
		Log.e("LiMing", "Tst");
	}

	/**
	 * Invoked through the permission proxy for request code 102; it needs a readable IMSI before
	 * it hands the login over to LoginHelper.
	 */
	@PermissionGrant(102)
	public void onOneKeyPermissionGranted() {
		if (SimCardReader.getImsi(LoginActivity.this) == null) {
			Toast.makeText(LoginActivity.this, "请插入SIM卡!", Toast.LENGTH_SHORT).show();
			return;
		}

		LoginHelper.start(LoginActivity.this, new LoginHelper.LoginCallback() {

			@Override
			public void onLoginSuccess(String phone, int page) {
				appPrefs.putString("login_phonenum", phone);

				// Page 1 puts the current account in the field and opens the binding dialog, page
				// 2 asks for the password of that number, and any other page closes the activity.
				if (page == 1) {
					account = accountManager.getCurrentAccount();

					showAssociateDialog();
				}else if(page == 2){

					showPhoneAuthDialog(phone);//一键登入也要使用到手机号码验证方法
				} else {
					finish();
				}
			}
		});
	}

	@PermissionDenied(102)
	public void onOneKeyPermissionDenied() {
		Toast.makeText(LoginActivity.this, "一键登录需要允许发送短信！", Toast.LENGTH_LONG).show();
	}

	/**
	 * Invoked for request code 103; it needs a readable IMSI and shows the loading dialog until
	 * the number lookup or the association reply finishes.
	 */
	@PermissionGrant(103)
	public void onPhoneBindPermissionGranted() {
		if (SimCardReader.getImsi(LoginActivity.this) == null) {
			Toast.makeText(LoginActivity.this, "请插入SIM卡!", Toast.LENGTH_SHORT).show();
			return;
		}

		loadingDialog.show();
		// Both failure callbacks and an empty number dismiss the loading dialog and show a toast;
		// only a non-empty number continues to the server.
		BillingManager.requestPhoneNumber(LoginActivity.this, new CarrierCallback() {

			@Override
			public void onError(int errorCode) {
				loadingDialog.dismiss();
				Toast.makeText(LoginActivity.this, "本机号码获取失败！", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(JSONObject codeLibResult) {
				loadingDialog.dismiss();
				Toast.makeText(LoginActivity.this, "本机号码获取失败！", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(JSONObject codeLibResult, String phoneNumber) {
				if (TextUtils.isEmpty(phoneNumber)) {
					loadingDialog.dismiss();
					Toast.makeText(LoginActivity.this, "绑定失败，请稍后再试！", Toast.LENGTH_LONG).show();
				} else {
					// Type 3 tells associateHandler to store this number as the verified phone and
					// to re-run the carrier billing check.
					loginByPhone(phoneNumber, "", 3);
				}
			}

		});
	}

	@PermissionDenied(103)
	public void onPhoneBindPermissionDenied() {
		Toast.makeText(LoginActivity.this, "绑定本机号码需要允许发送短信！", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must follow setContentView, because it looks up its views by id in this
		// layout.
		setContentView(R.layout.activity_login);

		// Added at 1x1 px next to the layout, so it takes up almost no space; the request maps
		// read the static BackgroundView.gpuInfo.
		BackgroundView bg = new BackgroundView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
		this.addContentView(bg, lp);

		initViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		MPermissions.onRequestPermissionsResult(this, requestCode, permissions, results);
	}

}
