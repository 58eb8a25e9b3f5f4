/*
 * Comment-posting request: run calls the base run, then post for book/makecomments under
 * ApiConfig.baseUrl, then logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 发表评论接口
 */

public class MakeCommentsTask extends BaseRequestTask {

    public MakeCommentsTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/book/makecomments";
        post(URL);
        // buildUrl here only shapes the log text; post has already been called.
        LogUtil.log(buildUrl(URL, params));
    }

}
