package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 获取设备信息任务
 */

public class FacilityTask extends BaseRequestTask {

    public FacilityTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // This path is called with postForm directly under baseUrl; the logged URL uses the same
        // params.
        String URL = ApiConfig.baseUrl+"/getfacility.htm";
        postForm(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
