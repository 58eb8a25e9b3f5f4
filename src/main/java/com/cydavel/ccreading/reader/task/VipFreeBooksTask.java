/*
 * VIP-exclusive books request: after the base run step, run calls post for vipFreeBooks.htm under
 * ApiConfig.baseUrl and logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * vip专享任务
 */

public class VipFreeBooksTask extends BaseRequestTask {

    public VipFreeBooksTask(Context context, Handler handler, Map<String, String> params) {
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/vipFreeBooks.htm";
        post(URL);
        // Logged after post, so the line appears once the request call has returned.
        LogUtil.log(buildUrl(URL, params));
    }

}
