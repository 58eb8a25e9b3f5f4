/*
 * Base for the request tasks: a subclass's run builds an endpoint URL and calls post or postForm,
 * and the result reaches the caller's Handler as a Message. Parameters go to HttpClientUtil as
 * name-value pairs, and buildUrl renders the same map as a query string for logging. The last
 * reply stays in the response field.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.cydavel.ccreading.reader.utils.HttpClientUtil;

public class BaseRequestTask implements Runnable {
	protected Context context;
	protected Handler handler;
	protected Map<String, String> params;
	/**
	 * Each task holds one Message, which post and postForm fill with what 1 and the response text
	 * on success.
	 */
	protected Message message = new Message();
	protected String response = null;
	
	public static String encryptedKey = "NWxj3WTj0KkQDU04JqJuSQ==";
	
	public BaseRequestTask() {
	}

	public BaseRequestTask(Context context, Handler handler, Map<String, String> map) {
		this.handler = handler;
		this.context = context;
		// A null map becomes an empty map, so params is never null after this constructor.
		this.params = (map == null ? new ConcurrentHashMap<String, String>() : map);
	}
	
	@Override
	public void run() {
	}

	public static String buildUrl(String url, Map<String, String> params) {
		String link = !url.endsWith("?") ? url + "?" : url;

		StringBuilder result = new StringBuilder(link);

		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (value == null)
					value = "";

				result.append(key + "=" + value + "&");
			}
		}

		return result.toString();
	}

	public static List<NameValuePair> toNameValuePairs(
			Map<String, String> params) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();

		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (value == null)
					value = "";

				result.add(new BasicNameValuePair(key, value));
			}
		}

		return result;
	}

	
	protected String post(String url) {
		response = HttpClientUtil.httpPostEncoded(url, context,
				toNameValuePairs(params));
		if (handler != null) {
			// A "NO" reply counts as failure: what -1 if the network is connected, -2 if it is
			// not.
			if (response.equals("NO")) {
				if (HttpClientUtil.isNetworkConnected(context)) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} else {
				message.what = 1;
				message.obj = response;
				handler.sendMessage(message);
			}
		}
		return response;
	}
	

	/**
	 * Reports exactly as post does; only the HttpClientUtil call differs.
	 */
	protected String postForm(String url) {
		response = HttpClientUtil.httpPostForm(url, context,
				toNameValuePairs(params));
		if (handler != null) {
			if (response.equals("NO")) {
				if (HttpClientUtil.isNetworkConnected(context)) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} else {
				message.what = 1;
				message.obj = response;
				handler.sendMessage(message);
			}
		}
		return response;
	}
}
