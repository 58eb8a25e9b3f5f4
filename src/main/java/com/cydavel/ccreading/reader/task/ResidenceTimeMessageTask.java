/*
 * Reminder request: after the base run step, run calls post for user/residenceTimeMessage under
 * ApiConfig.baseUrl and logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 提醒接口
 */

public class ResidenceTimeMessageTask extends BaseRequestTask {

    public ResidenceTimeMessageTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/user/residenceTimeMessage";
        post(URL);
        // The log line follows post, so it appears only once the request call has returned.
        LogUtil.log(buildUrl(URL, params));
    }
}
