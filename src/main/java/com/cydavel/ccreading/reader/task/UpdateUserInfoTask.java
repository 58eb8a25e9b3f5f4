/*
 * Profile update: after the base run step, run calls post for user/updateuserinfo under
 * ApiConfig.baseUrl and logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 修改用户信息接口
 */

public class UpdateUserInfoTask extends BaseRequestTask {

    public UpdateUserInfoTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read at run time, so the address follows ApiConfig when the task executes.
        String URL = ApiConfig.baseUrl+"/user/updateuserinfo";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
