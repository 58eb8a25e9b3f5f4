package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 验证手机是否被注册接口
 */

public class CheckPhoneTask extends BaseRequestTask {

    public CheckPhoneTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // The phone check uses postForm, not post; the URL logged afterwards is built from the same
        // params.
        String URL = ApiConfig.baseUrl+"/user/checkphone";
        postForm(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
