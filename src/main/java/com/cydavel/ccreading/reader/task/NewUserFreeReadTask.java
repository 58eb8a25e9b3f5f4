/*
 * New-user free-reading request: run calls the base run, then post for
 * user/newUserFreeReadActivity under ApiConfig.baseUrl, then logs that URL with the constructor's
 * params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 新用户免费阅读活动接口
 */

public class NewUserFreeReadTask extends BaseRequestTask {

    public NewUserFreeReadTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // Built inside run, so ApiConfig.baseUrl is read when the task executes, not at
        // construction.
        String URL = ApiConfig.baseUrl+"/user/newUserFreeReadActivity";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
