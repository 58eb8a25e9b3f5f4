/*
 * Password change: run calls the base run, then post for user/updateuserpassword under
 * ApiConfig.baseUrl, then logs the URL that buildUrl forms with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 修改密码接口
 */

public class UpdateUserPasswordTask extends BaseRequestTask {

    public UpdateUserPasswordTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/user/updateuserpassword";
        post(URL);
        // The log line follows post, so it is written only once the request call has returned.
        LogUtil.log(buildUrl(URL, params));
    }
}
