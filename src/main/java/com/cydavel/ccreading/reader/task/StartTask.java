/*
 * Splash-screen request: run calls the base run, then post for start.htm under ApiConfig.baseUrl,
 * then logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 开屏
 */

public class StartTask extends BaseRequestTask {

	public StartTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();

        String URL = ApiConfig.baseUrl+"/start.htm";
		post(URL);
		// Logged after post, from the same URL and params.
		LogUtil.log(buildUrl(URL, params));
	}
	
}
