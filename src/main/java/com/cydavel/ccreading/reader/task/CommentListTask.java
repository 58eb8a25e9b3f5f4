/*
 * Loads the comment list, 书评列表, by posting the parameters to "/book/commentlist". The handler gets
 * the response through post, and the request is logged as a URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 书评列表
 * 
 */
public class CommentListTask extends BaseRequestTask {

	public CommentListTask(Context context, Handler handler, Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();
        String url = ApiConfig.baseUrl + "/book/commentlist";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
