/*
 * Shows a site page from the url extra without the navigation bar and exposes an account bridge to
 * its scripts. onCreate runs the base setup first, then adds the bridge under the name account,
 * turns off caching, and replaces the base WebViewEventClient with its own client before loading,
 * so the base progress, error-panel and button updates no longer apply. The header back button
 * walks page history before finishing; the extra button finishes at once.
 */
package com.cydavel.ccreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;

public class ChangeCodeActivity extends BaseWebViewActivity implements
		View.OnClickListener {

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
		hideControls();
		Intent intent = getIntent();
		// The extra button appears only for a positive value, and a title of 0 keeps the base's
		// empty title.
		if (intent.getIntExtra("extra", 0) > 0) {
			showExtraButton(R.drawable.ic_my);
		}
		int title = intent.getIntExtra("title", 0);
		if (title != 0)
			setTitleText(title);
		addJsInterface(new ChangeCodeJsBridge(this), "account");
		enableCache();
		String url = getIntent().getStringExtra("url");
		// With no url nothing is loaded and the base client stays installed.
		if (!TextUtils.isEmpty(url)) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// On an error the page body is replaced by a network-failure message through a
					// javascript: URL.
					view.loadUrl("javascript:document.body.innerHTML=\""
							+ "网络连接失败，请检查网络！" + "\"");
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Always returns true, so the WebView never navigates on its own: the
					// user-centre URL closes the page after 2000 ms, and every other URL goes
					// through openLink.
					if (url.contains("bookapp/APP_OPENUSERCENTER")) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 2000);
					} else {
						openLink(view, url);
					}
					return true;
				}
			});
			loadUrl(url);
		}
	}

	/**
	 * Page scripts call these methods as account.name(...); the profile is read once at
	 * construction, so each save writes that snapshot back with one property changed.
	 */
	public class ChangeCodeJsBridge {

		private AccountManager store;
		private UserAccount profile;

		public ChangeCodeJsBridge(Context context) {
			store = AccountManager.getInstance(context);
			profile = store.getAccount();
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
			PrefsHelper prefsHelper = new PrefsHelper(ChangeCodeActivity.this);
			// Stores the page's payment result under monthlyPaid in the app preferences.
			prefsHelper.putBoolean("monthlyPaid", isSuccess);
		}

		@JavascriptInterface
		public void longin() {
		}
	}
}
