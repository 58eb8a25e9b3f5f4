/*
 * User-attribute request: run calls the base run, then post for user/prop under ApiConfig.baseUrl,
 * then logs that URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 用户属性接口
 */

public class PropTask extends BaseRequestTask {

    public PropTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/user/prop";
        post(URL);
        // Logged after post, from the same endpoint and the constructor's params.
        LogUtil.log(buildUrl(URL, params));
    }
}
