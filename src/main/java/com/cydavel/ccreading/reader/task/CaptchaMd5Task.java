/*
 * Captcha request: run calls the base run, then post for util/getCaptchaMD5 under
 * ApiConfig.baseUrl, then logs the URL built from it and params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 获取验证码接口
 */

public class CaptchaMd5Task extends BaseRequestTask {

    public CaptchaMd5Task(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/util/getCaptchaMD5";
        post(URL);
        // The log comes after post, so it records the request only once the call has returned.
        LogUtil.log(buildUrl(URL, params));
    }
}
