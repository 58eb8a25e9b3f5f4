package com.cydavel.ccreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

/**
 * The feedback page (服务与建议): the page, opened with the user's token, takes the feedback itself.
 * Links load in place, with the same headers on the app's own server, and a failed load shows the
 * reload screen.
 */
public class ServiceAndAdviseWebActivity extends BaseWebViewActivity implements
		View.OnClickListener {

	@Override
	protected void exitPage() {
		if (!goBackIfPossible())
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideControls();
		Intent intent = getIntent();
		int title = intent.getIntExtra("title", 0);
		if (title != 0)
			setTitleText(title);
		enableCache();
		String url = intent.getStringExtra("url");
		if (!TextUtils.isEmpty(url))
			loadUrl(url);
	}
}
