/*
 * Top-up request task: run calls the base run, calls post for user/appPay under ApiConfig.baseUrl,
 * then logs that URL together with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 充值接口
 */

public class AppPayTask extends BaseRequestTask {

    public AppPayTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read when run executes, not when the task is constructed.
        String URL = ApiConfig.baseUrl+"/user/appPay";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
