/*
 * Version check: after the base run step, run calls post for user/checkversion under
 * ApiConfig.baseUrl and logs the URL that buildUrl forms with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 版本验证接口
 */

public class CheckVersionTask extends BaseRequestTask {

    public CheckVersionTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read at run time, so the address follows ApiConfig when the task executes.
        String URL = ApiConfig.baseUrl+"/user/checkversion";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
