package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 验证用户是否存在接口
 */

public class CheckUserTask extends BaseRequestTask {

    public CheckUserTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // This endpoint is called with postForm, not post; the URL logged afterwards is built from
        // the same params.
        String URL = ApiConfig.baseUrl+"/user/checkuser";
        postForm(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
