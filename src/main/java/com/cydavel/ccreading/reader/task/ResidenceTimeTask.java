/*
 * Uploads reading time: run calls the base run, then post for user/residenceTime under
 * ApiConfig.baseUrl, then logs the URL built with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 阅读时长上传接口
 */

public class ResidenceTimeTask extends BaseRequestTask {

    public ResidenceTimeTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // Built inside run, so ApiConfig.baseUrl is read when the task executes.
        String URL = ApiConfig.baseUrl+"/user/residenceTime";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
