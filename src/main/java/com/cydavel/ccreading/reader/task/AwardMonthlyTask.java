/*
 * Sends the parameters to the monthly-ticket award endpoint, 月票, through post. The handler gets
 * what 1 with the response, or -1 or -2 on failure.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 月票
 * 
 */

public class AwardMonthlyTask extends BaseRequestTask {

	public AwardMonthlyTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/awardMonthly.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
