/*
 * Submits user feedback: run calls the base run, then post for addFeedback.htm under
 * ApiConfig.baseUrl, then logs the URL buildUrl forms from it and params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 提交意见反馈任务
 */

public class AddFeedbackTask extends BaseRequestTask {

	public AddFeedbackTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();

		String URL = ApiConfig.baseUrl+"/addFeedback.htm";
		post(URL);
		// Logged only after post returns, so the log line follows the request.
		LogUtil.log(buildUrl(URL, params));
	}
	
}
