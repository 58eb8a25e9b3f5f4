/*
 * SMS code request: after the base run step, run calls post for util/sendmess4 under
 * ApiConfig.baseUrl and logs the URL that buildUrl forms with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 短信验证码接口
 */

public class SendMessage4Task extends BaseRequestTask {

    public SendMessage4Task(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/util/sendmess4";
        post(URL);
        // buildUrl here only shapes the log text; post has already been called.
        LogUtil.log(buildUrl(URL, params));
    }
}
