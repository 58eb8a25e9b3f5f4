/*
 * Search-recommendation request: run calls the base run, then post for book/searchRecom.htm under
 * ApiConfig.baseUrl, then logs that URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 搜索推荐接口
 */

public class SearchRecommendTask extends BaseRequestTask {

    public SearchRecommendTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        // baseUrl is read at run time, not when the task is constructed.
        String URL = ApiConfig.baseUrl+"/book/searchRecom.htm";
        post(URL);
        LogUtil.log(buildUrl(URL, params));
    }
}
