/*
 * Purchase-history request: after the base run step, run calls post for user/purchaserecord under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 消费记录接口
 */

public class PurchaseRecordTask extends BaseRequestTask {

    public PurchaseRecordTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read when run executes, so the address follows ApiConfig at that moment.
        String URL = ApiConfig.baseUrl+"/user/purchaserecord";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
