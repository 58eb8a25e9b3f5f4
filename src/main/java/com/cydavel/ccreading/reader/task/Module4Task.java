/*
 * Posts the parameters to "/book/module4" and delivers the reply to the handler through post.
 * Because post returns only after the request finishes, the log line always comes after it.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * BASE_URL/book/module4
 */

public class Module4Task extends BaseRequestTask {

	public Module4Task(Context context, Handler handler,
			Map<String, String> map) {
        super(context, handler, map);
    }


    @Override
    public void run() {
        super.run();
        String url = ApiConfig.baseUrl + "/book/module4";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
