/*
 * Hosts a web page for account and recharge actions, and routes each page navigation to native
 * login, book detail, payment or a new web screen. A recharge link becomes an AppPayTask request,
 * whose reply in payRequestHandler starts either WeChat Pay through payReq or Alipay on a worker
 * thread that reports back through alipayHandler. Payment outcomes come back through
 * LifecycleDispatcher to this activity's listener methods. On success, requestUserInfo runs, and
 * its reply in userInfoHandler refreshes the stored account and closes the page. onCreate must set
 * wxApi, prefs and payReq before any of this runs.
 */
package com.cydavel.ccreader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.AppPayTask;
import com.cydavel.ccreading.reader.task.UserInfoTask2;
import com.cydavel.ccreading.reader.utils.LifecycleDispatcher;
import com.cydavel.ccreading.reader.utils.LifecycleListener;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.PayResult;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseWebViewActivity implements View.OnClickListener, LifecycleListener {

	/**
	 * Re-read from prefs after a login returns, then sent as a request header when the page
	 * reloads.
	 */
	private String token;
	private String url;// 得到的url
	/**
	 * Created once in onCreate and refilled by applyPayParams before each WeChat payment request.
	 */
	private PayReq payReq;
	private PrefsHelper prefs;// 存储token
	/**
	 * Set only in onCreate when a url extra is present; requestUserInfo does nothing while this is
	 * null.
	 */
	private UserAccount userProfile;
	private AccountManager userStore;
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI wxApi;
	/**
	 * Exposed to page scripts under the name account. It loads its own account snapshot at
	 * construction, so each save writes that snapshot back with the one changed field.
	 */
	public class UserInfoJsBridge {

		private UserAccount userProfile;
		private AccountManager userStore;

		public UserInfoJsBridge(Context context) {
			userStore = AccountManager.getInstance(context);
			userProfile = userStore.getUserAccount();
		}

		@JavascriptInterface
		public void saveNickName(String nickName) {
			userProfile.setValue("feature_nick_name", nickName);
			userStore.save(userProfile);
		}

		@JavascriptInterface
		public void savePortraitUrl(String portraitUrl) {
			userProfile.setValue("feature_face_url",
					portraitUrl);
			userStore.save(userProfile);
		}

		@JavascriptInterface
		public void monthlyPaid(boolean flag) {

			new PrefsHelper(UserInfoActivity.this).putBoolean("monthlyPaid", flag);

		}

		@JavascriptInterface
		public void clearHistory() {
			clearWebHistory();
		}

		@JavascriptInterface
		public void closeWindow() {
			finish();
		}
	}

	@Override
	protected void exitPage() {
		// Steps back through the web history first. Only when there is no history left does it
		// return result code 19 to the caller and close.
		if (!super.goBackIfPossible()) {
			setResult(19);
			finish();
		}
	}

	@Override
	protected void onExtraClick() {
		finish();
	}

	/**
	 * optString gives an empty string for a missing key, so an absent field leaves an empty value
	 * in payReq rather than throwing.
	 */
	private void applyPayParams(JSONObject payParams) {
		try {
			payReq.appId = payParams.optString("appid");
			payReq.partnerId = payParams.optString("partnerid");
			payReq.prepayId = payParams.optString("prepayid");
			payReq.packageValue = payParams.optString("package");
			payReq.nonceStr = payParams.optString("noncestr");
			payReq.timeStamp = payParams.optString("timestamp");
			payReq.sign = payParams.optString("sign");
		} catch (NullPointerException e) {
			e.printStackTrace();

		}
	}

	private void sendWechatPay() {
		// When sendReq reports that the request was not sent, payment listeners get a failed
		// event, which closes this page through onPaymentFailed.
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		if (!wxApi.sendReq(payReq)) LifecycleDispatcher.getInstance(context).dispatchPaymentFailed();
		Log.i(">>>>>", payReq.partnerId);
	}

	@SuppressLint("HandlerLeak")
	private Handler payRequestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.log("支付请求返回 " + msg.obj);
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case 0:
					break;
				case 1:
					JSONObject json;
					try {
						json = new JSONObject((String) msg.obj);
						final String payData;
						JSONObject head = json.getJSONObject("head");
						// Only head.flag "0" goes on to payment; any other flag shows head.desc as
						// a toast.
						if (head.getString("flag").equals("0")) {
							final JSONObject content = json
									.getJSONObject("content");
							// payWay 为 2 时走微信支付，否则走支付宝
							if (content.optString("payWay").equals("2")){
								// For WeChat, content.data is itself a JSON string, so it is
								// parsed again before its fields are copied into payReq.
								JSONObject payParams = new JSONObject(
										content.getString("data")
								);
								applyPayParams(payParams);
								sendWechatPay();
							}else {
								// For Alipay, content.data is passed unchanged as the order
								// string.
								payData = content.optString("data");
								// payV2 blocks until the Alipay flow ends, so it runs on its own
								// thread and hands the result map back to alipayHandler with
								// what=1.
								Runnable payRunnable = new Runnable() {
									@Override
									public void run() {
										// 构造PayTask 对象
										PayTask alipay = new PayTask((Activity) context);
										// 调用支付接口，获取支付结果
										Map<String, String> result = alipay.payV2(payData, true);
										Log.i("msp", result.toString());
										Message msg = new Message();
										msg.what = 1;
										msg.obj = result;
										alipayHandler.sendMessage(msg);

									}
								};
								Thread payThread = new Thread(payRunnable);
								payThread.start();
							}

						} else {
							Toast.makeText(context, head.getString("desc"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 comes from the login screen launched by the page. On OK, the fresh token
		// is put into headers and the current page is reloaded with it; otherwise the page closes.
		// Code 3 only refreshes the cached token, and code 0 reloads the page.
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				token = prefs.getString("token", "");
				headers.put("token", token);
				webView.loadUrl(webView.getUrl(), headers);
			} else {
				finish();
			}
			break;
		case 3:
			token = prefs.getString("token", "");
			break;
		case 0:
			webView.reload();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// wxApi, prefs and payReq are set before the WebViewClient exists, because its callbacks
		// and the pay handlers read them.
		wxApi = WXAPIFactory.createWXAPI(UserInfoActivity.this, null);
		prefs = new PrefsHelper(context);
		payReq = new PayReq();
		// Registers for payment events; onDestroy removes the listener so the dispatcher stops
		// calling this activity.
		LifecycleDispatcher.getInstance(this).addListener(this);
		hideControls();
		Intent intent = getIntent();
		// An extra value above 0 shows the extra button, whose click closes the page through
		// onExtraClick. A title of 0 keeps the default title.
		if (intent.getIntExtra("extra", 0) > 0) {
			showExtraButton(R.drawable.ic_my);
		}
		int title = intent.getIntExtra("title", 0);
		if (title != 0) {
			setTitleText(title);
		}
		addJsInterface(new UserInfoJsBridge(this), "account");

		enableCache();

		url = getIntent().getStringExtra("url");

		// With no url extra, nothing loads and userProfile stays null, so a later payment success
		// sends no user info request.
		if (!TextUtils.isEmpty(url)) {

			userStore = AccountManager.getInstance(UserInfoActivity.this);
			userProfile = userStore.getUserAccount();

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					webView.getSettings().setBlockNetworkImage(false);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every URL is handled natively and true is returned, so the WebView never
					// follows a link itself. Book links use everything after the last id= as the
					// book id; for example, .../book/book?id=123 opens book 123.
					if (url.contains("/book/book?id=")) {// 跳到书籍详情页
						int i = url.lastIndexOf("id=");
						String bookId = url.substring(i + 3);// 得到书籍id
						ReaderLauncher.openBookInfo(context, bookId);
					} else if (url.contains("/APP_OPENUSERLOGIN")) {
						// Login starts with request code 2, which onActivityResult uses to reload
						// the page with the new token.
						startActivityForResult(new Intent(context,
								LoginActivity.class),
								2);
					} else if (url.startsWith("alipays:")
							|| url.startsWith("alipay")) {
						// Alipay scheme URLs go to the installed client. When none can handle
						// them, only a toast is shown and the page stays as it is.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast toast = Toast.makeText(context, "未检测到支付宝客户端,将打开支付宝网页支付",
									Toast.LENGTH_SHORT);
							toast.show();
						}
					} else if (url.contains("wechatrecharge")
							|| url.contains("alipayrecharge")) {

						// The money and payWay values are cut between fixed markers, so the URL
						// needs money=, &payWay= and &tokenData in that order. For example,
						// money=30&payWay=2&tokenData=x gives money 30 and payWay 2. If a marker
						// is missing, indexOf returns -1 and substring throws.
						int moneyMarkPosition = url.indexOf("money=");
						int payWayIndexPosition = url.indexOf("&payWay=");
						int tokenDataPosition = url.indexOf("&tokenData");
						String money = url.substring(moneyMarkPosition + 6,
								payWayIndexPosition);
						String payWay = url.substring(payWayIndexPosition + 8,
								tokenDataPosition);
						// The channel value from ChannelUtils is sent as CDId and is also part of
						// the signed string.
						String appName = ChannelUtils.getMetaValue(context,
								"Dream_Reader_CHANNELID");
						ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
						map.put("CDId", appName);
						map.put("payWay", payWay);
						map.put("operate", "0");
						map.put("money", money);
						map.put("price", "");
						map.put("bookid", "");
						map.put("ctimid", "");
						map.put("channel_2", "");
						map.put(
								"sign",
								Md5Utils.stringMd5(appName + "YOUR_SIGN_SALT"
										+ "0"));
						// The order request runs off the main thread, and its reply arrives in
						// payRequestHandler.
						new Thread(new AppPayTask(context, payRequestHandler, map))
								.start();
						Toast.makeText(context, "正在请求支付，请稍等...",Toast.LENGTH_SHORT).show();

					} else {
						// Any other link opens in NewWebViewActivity with the current stored
						// token. CLEAR_TOP clears any activities above an existing instance of it
						// in the task.
						token = prefs.getString("token",
								"");
						LogUtil.log("open url:" + url);
						Intent intent = new Intent();
						intent.putExtra("url", url);
						intent.putExtra("token", token);
						intent.putExtra("title", R.string.congcongreader);
						intent.setClass(context, NewWebViewActivity.class);
						intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					return true;
				}
			});
			loadUrl(url);
		}

	}

	@Override
	protected void onDestroy() {
		LifecycleDispatcher.getInstance(this).removeListener(this);
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					LifecycleDispatcher.getInstance(context).dispatchPaymentSucceeded();
				} else {
					// 6001 为用户取消
					if (TextUtils.equals(resultStatus, "6001")) {
						LifecycleDispatcher.getInstance(context).dispatchPaymentCanceled();
					} else {
						LifecycleDispatcher.getInstance(context).dispatchPaymentFailed();
					}
				}
				break;
			}
				default:
					break;
			}
		};
	};



	@Override
	public void onPaymentSucceeded() {
		// The page closes only later, once userInfoHandler has saved the refreshed account.
		Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
		requestUserInfo();
	}

	@Override
	public void onPaymentFailed() {
		Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onPaymentCanceled() {
		// A cancelled payment only shows a toast; the page stays open.
		Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show();
	}

	private void requestUserInfo() {
		// Requires userProfile, which exists only when onCreate had a url. The stored open uid is
		// sent as the phone field and is signed together with the channel value.
		if (userProfile != null) {
			String appName = ChannelUtils.getMetaValue(context,
					"Dream_Reader_CHANNELID");
			String openId = userProfile
					.getValue("feature_open_uid");
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			map.put("CDId", appName);
			map.put("phone", openId);
			map.put("sign", SignUtils.sign(appName + "YOUR_SIGN_SALT" + openId));
			new Thread(new UserInfoTask2(context, userInfoHandler, map)).start();
		}
	}

	/**
	 * The reply copies balance and nickname into the stored account, sets the auto-renewal flag to
	 * false, saves and closes the page. A missing vip, wallet or user object throws JSONException,
	 * which leaves the account unchanged and the page open. what=9 is ignored.
	 */
	Handler userInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				JSONObject json;
				try {
					json = new JSONObject((String) msg.obj);
					JSONObject content = json.getJSONObject("content");
					content.getJSONObject("vip");
					JSONObject wallet = content.getJSONObject("wallet");
					JSONObject jsonObject = content.getJSONObject("user");
					String money = wallet.getString("money");
					String balance = money;
					String nikeName = jsonObject.getString("userNickname");
					userProfile.setValue("feature_balance",
							balance);
					userProfile
							.setValue("feature_nick_name",
									nikeName);
					userProfile
							.setValue(
									"feature_vip_auto_renewal",
									false);
					AccountManager.getInstance(UserInfoActivity.this).save(userProfile);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 9:
				break;
			}
		}
	};
}
