/*
 * Posts the parameters to the book collection endpoint through post, which delivers the response
 * or a failure code to the handler. The request is then logged as a URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class BookCollectionTask extends BaseRequestTask {

	public BookCollectionTask(Context context, Handler handler,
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
