/*
 * On run, posts params to the base URL's /book/addClick.htm and then logs that URL with the
 * params.
 */
package com.cydavel.ccreading.reader.request;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.task.BaseRequestTask;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 书籍浏览上报: counts one view (click) of the book in params "id".
 */
public class BookViewReportTask extends BaseRequestTask {

	public BookViewReportTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();
		// baseUrl is read when the task runs, not when it is built.
		String url = ApiConfig.baseUrl + "/book/addClick.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}
}
