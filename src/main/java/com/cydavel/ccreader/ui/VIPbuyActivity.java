/*
 * Hosts a membership purchase page and handles every page navigation natively: login,
 * registration, book detail, or a new web screen. Before starting login or registration for a
 * result, the code sets targetUrl so onActivityResult knows which page to open when they return.
 * Page scripts reach VipBuyJsBridge under the name account to save profile fields, set the monthly
 * flag, clear history or close the page.
 */
package com.cydavel.ccreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;

public class VIPbuyActivity extends BaseWebViewActivity implements View.OnClickListener {

	/**
	 * Read from prefs at creation and passed to new web screens; after a successful login it is
	 * refreshed and sent as a header.
	 */
	private String authToken;
	/**
	 * Set just before login or registration starts, and null until then.
	 */
	private String targetUrl;
	private PrefsHelper prefs;

	public class VipBuyJsBridge {
		private UserAccount userProfile;
		private AccountManager userStore;
		private Context context;

		public VipBuyJsBridge(Context context) {
			userStore = AccountManager.getInstance(context);
			userProfile = userStore.getUserAccount();
			this.context = context;
		}

		/**
		 * Ignores its arguments and always answers onLoginResult with a fixed message. The call is
		 * posted to the UI thread because bridge methods run on a WebView background thread.
		 */
		@JavascriptInterface
		public void login(String username, String password) {
			VIPbuyActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VIPbuyActivity.this.loadUrl(String.format("javascript:onLoginResult('%s')",
							"登录*成功"));
				}
			});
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
			new PrefsHelper(VIPbuyActivity.this).putBoolean("monthlyPaid", flag);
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
		if (!super.goBackIfPossible()) {
			finish();
		}
	}

	@Override
	protected void onExtraClick() {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is login. OK reloads targetUrl with the new token header, cancel closes this
		// page with RESULT_CANCELED, and any other result does nothing. Request 3 is registration:
		// whatever the result, targetUrl opens in NewWebViewActivity with the stored token and
		// this page closes.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				authToken = prefs.getString("token", "");
				headers.put("token", authToken);
				webView.loadUrl(targetUrl, headers);
			} else if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case 3:
			Intent intent = new Intent();
			intent.putExtra("url", targetUrl);
			intent.putExtra("token", prefs.getString("token", ""));
			intent.putExtra("title", "虫虫阅读--操作区");
			intent.setClass(VIPbuyActivity.this, NewWebViewActivity.class);
			intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsHelper(VIPbuyActivity.this);
		hideControls();
		authToken = prefs.getString("token", "");
		
		Intent intent = getIntent();
		if (intent.getIntExtra("extra", 0) > 0) {
			showExtraButton(R.drawable.ic_my);
		}
		int title = intent.getIntExtra("title", 0);
		if (title != 0) {
			setTitleText(title);
		}
		addJsInterface(new VipBuyJsBridge(VIPbuyActivity.this), "account");

		enableCache();

		String url = getIntent().getStringExtra("url");

		if (!TextUtils.isEmpty(url)) {

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					// On a load error, the page body is replaced with a network failure message
					// through a javascript: URL.
					view.loadUrl("javascript:document.body.innerHTML=\""
							+ "网络连接失败，请检查网络！" + "\"");
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					LogUtil.log("open url:");
					// Login later returns to /user/recharge and registration to /all, both on
					// ApiConfig.baseUrl. True is returned for every URL, so the WebView never
					// follows a link itself.
					if (url.contains("/APP_OPENUSERLOGIN")) {
						targetUrl = ApiConfig.baseUrl + "/user/recharge";
						startActivityForResult(new Intent(
								context,LoginActivity.class),1);
					} else if (url.contains("/APP_OPENREGISTER")) {

						targetUrl = ApiConfig.baseUrl + "/all";
						startActivityForResult(new Intent(
								context, RegisterActivity.class),
								3);
					} else if (url.contains("/book/book?id=")) {// 跳到书籍详情页
						// Everything after the last id= is the book id; for example, ?id=88 gives
						// 88.
						int i = url.lastIndexOf("id=");
						String bookId = url.substring(i + 3);// 得到书籍id
						ReaderLauncher.openBookInfo(VIPbuyActivity.this, bookId);
					} else {
						// Any other link opens in NewWebViewActivity, carrying authToken as it
						// currently stands.
						Intent intent = new Intent();
						intent.putExtra("url", url);
						intent.putExtra("token", authToken);
						intent.putExtra("title", "虫虫阅读--操作区");
						intent.setClass(VIPbuyActivity.this,
								NewWebViewActivity.class);
						intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					return true;
				}
			});
			loadUrl(url);
		}
	}

}
