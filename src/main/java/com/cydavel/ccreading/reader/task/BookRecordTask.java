/*
 * Records reading progress: run calls post for book/record under ApiConfig.baseUrl, then writes
 * that URL with params to LogUtil.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 记录阅读记录接口
 */

public class BookRecordTask extends BaseRequestTask {

    public BookRecordTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/book/record";
        post(URL);
        // Runs after post, so the log line appears once the request call has returned.
        LogUtil.log(buildUrl(URL, params));
    }
}
