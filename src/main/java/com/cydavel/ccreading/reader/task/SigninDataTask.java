/*
 * Sign-in request: after the base run step, run calls post for user/signinData under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 签到接口
 */

public class SigninDataTask extends BaseRequestTask {

    public SigninDataTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // Built inside run, so ApiConfig.baseUrl is read when the task executes.
        String URL = ApiConfig.baseUrl+"/user/signinData";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
