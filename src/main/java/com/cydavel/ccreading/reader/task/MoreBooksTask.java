/*
 * More-topics request: run calls the base run, then post for mx/more.htm under ApiConfig.baseUrl,
 * then logs the URL built with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 更多专题任务
 */

public class MoreBooksTask extends BaseRequestTask {

	public MoreBooksTask(Context context, Handler handler, Map<String, String> params) {
		super(context, handler, params);
	}

	@Override
	public void run() {
		super.run();
		
        // baseUrl is read at run time, so the address follows ApiConfig when the task executes.
        String URL = ApiConfig.baseUrl+"/mx/more.htm";
        post(URL);
		LogUtil.log(buildUrl(URL, params));
	}
	
}
