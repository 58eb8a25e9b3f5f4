/*
 * Account-linking request: run calls the base run, calls post for user/goRelevance.htm under
 * ApiConfig.baseUrl, then logs that URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 账号关联接口
 */

public class GoRelevanceTask extends BaseRequestTask {

    public GoRelevanceTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/user/goRelevance.htm";
        post(URL);
        // The log line is written after post returns, from the same URL and params.
        LogUtil.log(buildUrl(URL, params));
    }

}
