/*
 * Posts a VIP purchase, 充值VIP, to "/buyvip.htm" with the caller's parameters. post reports the
 * reply or a failure code to the handler, and the request is logged afterwards.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 充值VIP
 */

public class BuyVipTask extends BaseRequestTask {

    public BuyVipTask(Context context, Handler handler, Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();
		String url = ApiConfig.baseUrl + "/buyvip.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
