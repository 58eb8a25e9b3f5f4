/*
 * Pre-check before a password reset: run calls the base run, then post for
 * user/userforgetpswbyphone under ApiConfig.baseUrl, and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 找回密码之前验证接口
 */

public class ForgetPasswordTask extends BaseRequestTask {

    public ForgetPasswordTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/user/userforgetpswbyphone";
        post(URL);
        // Logged after post, using the same endpoint string and the constructor's params.
        LogUtil.log(buildUrl(URL, params));
    }
}
