/*
 * Posts the caller's parameters to the associated-account endpoint and hands the outcome to the
 * handler through post. Logging follows the request.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class AssociatedAccountTask extends BaseRequestTask {

	public AssociatedAccountTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/associatedAccount.htm";
		// post returns only after the request completes, so the log line always follows it.
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
