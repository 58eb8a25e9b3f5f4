/*
 * Requests the recharge record list from "/user/rechargerecord" with the caller's parameters. post
 * hands the reply or a failure code to the handler, and the request is logged afterwards.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class RechargeRecordTask extends BaseRequestTask {

	public RechargeRecordTask(Context context, Handler handler, Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();

		String url = ApiConfig.baseUrl + "/user/rechargerecord";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
