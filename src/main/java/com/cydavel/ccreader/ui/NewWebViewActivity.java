package com.cydavel.ccreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;

/**
 * A web page opened from a link of another page (extras url, token, title). Its links load in
 * place, with the token header on the app's own server only, except a book link, which opens the
 * book's details, and the login link, which opens the login screen and then reloads the page with
 * the new token.
 */
public class NewWebViewActivity extends BaseWebViewActivity {

	private static final int REQUEST_LOGIN = 7;

	private PrefsHelper prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsHelper(this);
		int title = getIntent().getIntExtra("title", 0);
		if (title != 0) {
			setTitleText(title);
		}
		webView.setWebViewClient(new WebViewEventClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("/book/book?id=")) {
					String bookId = url.substring(url.lastIndexOf("id=") + 3);
					ReaderLauncher.openBookInfo(NewWebViewActivity.this, bookId);
					return true;
				}
				if (url.contains("/APP_OPENUSERLOGIN")) {
					startActivityForResult(new Intent(NewWebViewActivity.this,
							LoginActivity.class), REQUEST_LOGIN);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_LOGIN) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			headers.put("token", prefs.getString("token", ""));
			loadUrl(webView.getUrl());
		}
	}
}
