/*
 * Fetches book details, 书籍详情, by posting the parameters to "/book/book". post delivers the reply
 * to the handler, and the request is logged once it finishes.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 书籍详情
 */
public class BookTask extends BaseRequestTask {

	public BookTask(Context context, Handler handler, Map<String, String> map) {
        super(context, handler, map);
    }

    @Override
    public void run() {
        super.run();
        String url = ApiConfig.baseUrl + "/book/book";
		post(url);
		LogUtil.log(buildUrl(url, params));
    }

}
