/*
 * Opens the url extra in the base web activity with its full controls and default client.
 */
package com.cydavel.ccreader.ui;

import android.os.Bundle;
import android.view.View;

public class DreamWapActivity extends BaseWebViewActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(getIntent().getStringExtra("url"));
	}
}
