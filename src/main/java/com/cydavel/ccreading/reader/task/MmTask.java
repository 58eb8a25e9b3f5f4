/*
 * Recommendation request: after the base run step, run calls post for mm.htm under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 我的书城推荐接口
 */

public class MmTask extends BaseRequestTask {

	public MmTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();
		
        String URL = ApiConfig.baseUrl+"/mm.htm";
        post(URL);
		// Logged after post, from the same URL and params.
		LogUtil.log(buildUrl(URL, params));
	}
	
}
