/*
 * Comment-like request: run calls the base run, calls post for book/commentlikes under
 * ApiConfig.baseUrl, then logs that URL with the constructor's params.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.Map;

/**
 * 评论点赞接口
 */

public class CommentLikesTask extends BaseRequestTask {

    public CommentLikesTask(Context context, Handler handler, Map<String, String> params){
        super(context, handler, params);
    }

    @Override
    public void run() {
        super.run();

        String URL = ApiConfig.baseUrl+"/book/commentlikes";
        post(URL);
        // buildUrl here only shapes the log text; the request was already made by post.
        LogUtil.log(buildUrl(URL, params));
    }
}
