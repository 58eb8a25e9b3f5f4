package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 手机注册接口
 */

public class PhoneRegisterTask extends BaseRequestTask {

    public PhoneRegisterTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // Registration by phone uses postForm, not post; the logged URL is built from the same
        // params.
        String URL = ApiConfig.baseUrl+"/user/phoneregist";
        postForm(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
