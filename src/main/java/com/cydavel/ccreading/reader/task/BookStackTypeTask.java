/*
 * Requests the shelf types, 书架类型, from "/book/bookstack_type" through post. The handler receives
 * the reply text with what 1, or -1 or -2 on failure.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 书架类型
 * 
 */
public class BookStackTypeTask extends BaseRequestTask {
	public BookStackTypeTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/bookstack_type";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}
}
