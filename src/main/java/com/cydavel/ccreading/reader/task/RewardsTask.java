/*
 * Tipping request: after the base run step, run calls post for book/rewards under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 打赏接口
 */

public class RewardsTask extends BaseRequestTask {

    public RewardsTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/book/rewards";
        post(URL);
        // Logged after post, from the same endpoint and the constructor's params.
        LogUtil.log(buildUrl(URL, params));
    }
}
