/*
 * Reports a share, 分享上报, to "/share/shareUser". A null map is accepted because the base
 * constructor replaces it with an empty one.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 分享上报
 * 可以不用传参数
 */
public class ShareUserTask extends BaseRequestTask {

	public ShareUserTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/share/shareUser";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
