/*
 * Posts the VIP auto-buy setting to "/setVipAutoBuy.htm" through post, which notifies the handler
 * of success or failure. The request is then logged as a URL.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

public class SetVipAutoBuyTask extends BaseRequestTask {

	public SetVipAutoBuyTask(Context context, Handler handler,
			Map<String, String> map) {
		super(context, handler, map);
	}

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/setVipAutoBuy.htm";
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
