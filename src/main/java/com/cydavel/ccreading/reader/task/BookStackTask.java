/*
 * Posts the parameters to "/book/stack", the same endpoint StackListTask uses, and reports through
 * post to the handler. Logging happens after the call returns.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class BookStackTask extends BaseRequestTask {

	public BookStackTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/stack";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
