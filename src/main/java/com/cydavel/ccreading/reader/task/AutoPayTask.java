/*
 * Automatic-purchase request: after the base run step, run calls post for book/autopay under
 * ApiConfig.baseUrl and logs the URL built with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 自动购买接口
 */

public class AutoPayTask extends BaseRequestTask {

    public AutoPayTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // The endpoint is built inside run, so it uses ApiConfig.baseUrl as it stands at execution
        // time.
        String URL = ApiConfig.baseUrl+"/book/autopay";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
