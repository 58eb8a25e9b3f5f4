/*
 * Sends a UTF-8 form POST through the shared client from HttpClientUtil. It holds the client's
 * lock for the whole exchange, so concurrent callers are served one at a time.
 */
package com.cydavel.ccreader.codelib.io;

import com.cydavel.ccreading.reader.utils.HttpClientUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * Posts a UTF-8 form through the app's shared HTTP client. Returns the body on a 200, else "NO".
 */
public class HttpUtils {

	public static String post(String url, List<NameValuePair> params) {
		String response = "NO";
		try {
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			DefaultHttpClient httpClient = HttpClientUtil.getHttpClient();
			// Only one request uses the shared client at a time. The body is read or consumed
			// inside the lock, so the connection is free again before the next caller gets the
			// client.
			synchronized (httpClient) {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				} else {
					EntityUtils.consume(httpResponse.getEntity());
				}
			}
		} catch (Exception e) {
			// Any failure (a bad URL, a network error or an encoding error) is printed and leaves
			// "NO" as the result, the same as a non-200 status.
			e.printStackTrace();
		}
		return response;
	}
}
