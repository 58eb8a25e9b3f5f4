/*
 * Sends the prepaid monthly-ticket request: after the base run step, run calls post for
 * addMonthly.htm under ApiConfig.baseUrl and logs the matching URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 预缴月票接口
 */

public class AddMonthlyTask extends BaseRequestTask {

	public AddMonthlyTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();

		String URL = ApiConfig.baseUrl+"/addMonthly.htm";
		post(URL);
		// buildUrl joins the same URL and the constructor's params only for this log line.
		LogUtil.log(buildUrl(URL, params));
	}
	
}
