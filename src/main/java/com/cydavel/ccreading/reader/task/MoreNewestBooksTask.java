/*
 * Newest-books list request: after the base run step, run calls post for moreNewestBooks.htm under
 * ApiConfig.baseUrl and logs the URL with params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 更多最新书籍接口
 */

public class MoreNewestBooksTask extends BaseRequestTask {

    public MoreNewestBooksTask(Context context, Handler handler, Map<String, String> params) {
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/moreNewestBooks.htm";
        post(URL);
        // The log line follows post, so it is written only once the request call has returned.
        LogUtil.log(buildUrl(URL, params));
    }

}
