/*
 * Binds a phone number, 手机号绑定, by posting the parameters to "/user/updateblindphone". post passes
 * the reply or a failure code to the handler.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * 手机号绑定
 * BASE_URL/user/updateblindphone
 */
public class UpdateBlindPhoneTask extends BaseRequestTask {

	public UpdateBlindPhoneTask(Context context, Handler handler,
			Map<String, String> map) {
        super(context, handler, map);
    }

	@Override
	public void run() {
		super.run();
		String url = ApiConfig.baseUrl + "/user/updateblindphone";
		// Failure codes follow post: -1 with the network connected, -2 without.
		post(url);
		LogUtil.log(buildUrl(url, params));
	}

}
