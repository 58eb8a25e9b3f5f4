/*
 * Posts the parameters to "/init.htm" through post and passes the response or a failure code to
 * the handler. The request is logged once the call returns.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class InitTask extends BaseRequestTask {

	public InitTask(Context context, Handler handler,
			Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();
		String url = ApiConfig.baseUrl + "/init.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
