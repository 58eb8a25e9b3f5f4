/*
 * Posts to an endpoint whose path the caller supplies, so one class serves any route under the
 * base URL. The result goes to the handler as in the other tasks.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 使用外面传进来的URL 自己拼
 * 
 */
public class DynamicUrlTask extends BaseRequestTask {
	private String path;

	public DynamicUrlTask(Context context, Handler handler,
			Map<String, String> map, String path) {
		super(context, handler, map);
		this.path = path;
	}

	@Override
	public void run() {
		super.run();
		// path is appended verbatim, so it needs its own leading slash: "/book/x" becomes baseUrl
		// + "/book/x".
		String url = ApiConfig.baseUrl + path;
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
