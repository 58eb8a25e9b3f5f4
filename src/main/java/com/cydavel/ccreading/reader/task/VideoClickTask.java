/*
 * Video-click report: run calls the base run, then post for book/videoClick.htm under
 * ApiConfig.baseUrl, then logs the URL built with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 视频点击接口
 */

public class VideoClickTask extends BaseRequestTask {

    public VideoClickTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/book/videoClick.htm";
        post(URL);
        // buildUrl here only shapes the log text; the request was already made.
        LogUtil.log(buildUrl(URL, params));
    }
}
