/*
 * Shows a site page from the url extra without the navigation bar and exposes an account bridge to
 * its scripts, sending the token saved in preferences instead of the one from the intent. onCreate
 * must run the base setup first, since that builds the headers map it then overwrites. Its own
 * WebViewClient replaces the base one and routes every navigation through openLink. The bridge
 * matches the change-code page's and adds a login call that answers the page on the UI thread.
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

public class MyQianDaoActivity extends BaseWebViewActivity implements
		View.OnClickListener {

	private String token;
	private PrefsHelper prefs;

	@Override
	protected void exitPage() {
		if (!goBackIfPossible())
			finish();
	}

	@Override
	protected void onExtraClick() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsHelper(this);
		hideControls();
		// An empty string is sent when no token is saved; the put replaces the token taken from
		// the intent.
		token = prefs.getString("token", "");
		headers.put("token", token);
		Intent intent = getIntent();
		if (intent.getIntExtra("extra", 0) > 0) {
			showExtraButton(R.drawable.ic_my);
		}
		int title = intent.getIntExtra("title", 0);
		if (title != 0)
			setTitleText(title);
		addJsInterface(new MyQianDaoJsBridge(this), "account");
		enableCache();
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			// Replacing the client drops the base progress and error-panel handling; errors
			// instead overwrite the page body with a message.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					view.loadUrl("javascript:document.body.innerHTML=\""
							+ "网络连接失败，请检查网络！" + "\"");
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true after openLink means site pages load here with headers and
					// others open in a new activity, never directly in this WebView.
					openLink(view, url);
					return true;
				}
			});
			loadUrl(url);
		}

	}

	/**
	 * The profile is read once when the bridge is created; each save writes that snapshot back
	 * with one property changed.
	 */
	public class MyQianDaoJsBridge {

		private AccountManager store;
		private UserAccount profile;

		@SuppressWarnings("unused")
		private Context context;

		public MyQianDaoJsBridge(Context context) {
			store = AccountManager.getInstance(context);
			profile = store.getAccount();
			this.context = context;
		}

		@JavascriptInterface
		public void closeWindow() {
			finish();
		}

		@JavascriptInterface
		public void clearHistory() {
			clearWebHistory();
		}

		@JavascriptInterface
		public void saveNickName(String nickName) {
			profile.setProperty("feature_nick_name", nickName);
			store.saveAccount(profile);
		}

		@JavascriptInterface
		public void savePortraitUrl(String portraitUrl) {
			profile.setProperty("feature_face_url", portraitUrl);
			store.saveAccount(profile);
		}

		@JavascriptInterface
		public void monthlyPaid(boolean isSuccess) {
			PrefsHelper prefsHelper = new PrefsHelper(MyQianDaoActivity.this);
			prefsHelper.putBoolean("monthlyPaid", isSuccess);
		}

		@JavascriptInterface
		public void login(final String username, final String password) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrl(String.format("javascript:onLoginResult('%s')",
							"登录*成功"));
				}
			});
		}

	}
}
