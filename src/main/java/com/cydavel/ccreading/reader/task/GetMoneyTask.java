/*
 * Coin request: after the base run step, run calls post for book/getMoney under ApiConfig.baseUrl
 * and logs the URL built from it and params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 获取金币接口
 */

public class GetMoneyTask extends BaseRequestTask {

    public GetMoneyTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // Built inside run, so ApiConfig.baseUrl is read when the task executes.
        String URL = ApiConfig.baseUrl+"/book/getMoney";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
