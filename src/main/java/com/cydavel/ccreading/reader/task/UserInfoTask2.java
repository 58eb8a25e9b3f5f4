/*
 * Fetches user info, 获取用户信息, by posting the parameters to "/user/userinfo". post delivers the
 * response or a failure code to the handler, and the request is logged after it returns.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 获取用户信息
 */
public class UserInfoTask2 extends BaseRequestTask {

	public UserInfoTask2(Context context, Handler handler,
			Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();
    	String url = ApiConfig.baseUrl + "/user/userinfo";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
