package com.cydavel.ccreader.ui;

import android.os.Bundle;

/**
 * The store's search page (extra url: the server's /book/searchpop). Its result links open the
 * books' details; the browser controls are hidden.
 */
public class SearchBookActivity extends NewWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideControls();
	}
}
