/*
 * Search-results request: run calls the base run, calls post for book/search.htm under
 * ApiConfig.baseUrl, then logs the request URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 图书搜索任务,即搜索页面结果任务
 */

public class BookSearchTask extends BaseRequestTask {

	public BookSearchTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();

		String URL = ApiConfig.baseUrl+"/book/search.htm";

		post(URL);
		// params is the map handed to the constructor; here it only fills the logged URL.
		LogUtil.log(buildUrl(URL, params));
	}
	
}
