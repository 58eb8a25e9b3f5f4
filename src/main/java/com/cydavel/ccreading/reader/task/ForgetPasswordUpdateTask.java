package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 找回密码更新密码接口
 */

public class ForgetPasswordUpdateTask extends BaseRequestTask {

    public ForgetPasswordUpdateTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // The reset update uses postForm, not post; the URL logged afterwards is built from the
        // same params.
        String URL = ApiConfig.baseUrl+"/user/userforgetpassupdatebyphone";
        postForm(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
