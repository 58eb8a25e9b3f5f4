/*
 * Posts a book comment's parameters to "/book/bookcomment" through post, which notifies the
 * handler. The request is then logged with its parameters as a query string.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class BookCommentTask extends BaseRequestTask {

	public BookCommentTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/bookcomment";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
