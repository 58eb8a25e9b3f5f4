/*
 * Posts the parameters to "/book/stack", the same endpoint as BookStackTask, and reports through
 * post to the handler. The request is logged as a URL afterwards.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class StackListTask extends BaseRequestTask {

	public StackListTask(Context context, Handler handler,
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
