/*
 * Search hot-words request: after the base run step, run calls post for book/hotWords.htm under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 搜索热词接口
 */

public class HotWordsTask extends BaseRequestTask {

    public HotWordsTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read when run executes, not at construction.
        String URL = ApiConfig.baseUrl+"/book/hotWords.htm";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
