/*
 * Posts the parameters to "/book/sbcc.htm" and reports the reply to the handler through post. The
 * request is logged as a query-string URL afterwards.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class SbccTask extends BaseRequestTask {
	public SbccTask(Context context, Handler handler, Map<String, String> map) {
        super(context, handler, map);
    }

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/sbcc.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}
}
