/*
 * Posts the parameters to "/book/collection" to refresh the shelf's collected books. It hits the
 * same endpoint as BookCollectionTask, and the result goes to the handler.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 书架书籍收藏
 * 
 */
public class BookCollectionRefreshTask extends BaseRequestTask {
	public BookCollectionRefreshTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/collection";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}
}
