/*
 * App SMS code request: run calls the base run, then post for util/sendmessapp under
 * ApiConfig.baseUrl, then logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 应用短信验证码接口
 */

public class SendMessageAppTask extends BaseRequestTask {

    public SendMessageAppTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/util/sendmessapp";
        post(URL);
        // The log line follows post, so it is written only after the request call returns.
        LogUtil.log(buildUrl(URL, params));
    }
}
