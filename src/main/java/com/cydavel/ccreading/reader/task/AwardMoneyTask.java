/*
 * Sends the parameters to the book award-money endpoint through post, which reports the result to
 * the handler, then logs the request as a query-string URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class AwardMoneyTask extends BaseRequestTask {

	public AwardMoneyTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/book/awardMoney.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
