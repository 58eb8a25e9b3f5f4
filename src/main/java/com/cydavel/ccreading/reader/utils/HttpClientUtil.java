/*
 * Sends HTTP requests through one lazily built, process-wide DefaultHttpClient and returns
 * response bodies as strings, with "NO" returned on failure. The GET and POST helpers build a
 * request carrying the stored token and channel preferences plus the app's versionCode, then hand
 * it to executeRequest. executeRequest holds the client's monitor for each call, so requests run
 * one at a time, and it unzips gzip bodies. httpPostForm runs its own request and saves any token
 * header from a 200 reply into preferences, where the other helpers read it. getHttpClient
 * installs 8-second timeouts and a retry handler.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * volatile so the double-checked creation in getHttpClient publishes a fully built client to
	 * other threads.
	 */
	public static volatile DefaultHttpClient httpClient = null;

	/**
	 * result is the caller's cached body and is returned unchanged on a 304 reply; a modifyTime of
	 * 0 or less omits If-Modified-Since.
	 */
	public static String httpGet(Context context, String urlStr,
			long modifyTime, String result) {
		HttpGet httpGet = new HttpGet(urlStr);

		httpGet.setHeader("Charset", "UTF-8");
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Accept-Encoding", "gzip");
		httpGet.setHeader("Accept",
				"application/xml,application/json,text/plain;q=0.8,*/*");
		if (modifyTime > 0) {
			Date date = new Date(modifyTime);
			String dateStr = DateUtils.formatDate(date);
			httpGet.setHeader("If-Modified-Since", dateStr);
		}
		PrefsHelper prefsHelper = new PrefsHelper(context);
		// A missing preference is sent as an empty header value rather than left off.
		httpGet.setHeader("token", prefsHelper.getString("token", ""));
		httpGet.setHeader("cm", prefsHelper.getString("channel", ""));
		try {
			// If the package lookup fails, the versionCode header is left off and the request
			// still goes out.
			httpGet.setHeader("versionCode", ""
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return executeRequest(httpGet, result);
	}


	/**
	 * Sends data's JSON text as the body, or no body when data is null; the User-Agent set here
	 * takes the place of the client-wide one from configureParams.
	 */
	public static String httpPostJson(Context context, String urlStr,
			JSONObject data) {
        PrefsHelper prefsHelper = new PrefsHelper(context);
        HttpPost httpPost = new HttpPost(urlStr);
        httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
        httpPost.setHeader("User-Agent", "Bookleaf");
        httpPost.setHeader("token", prefsHelper.getString("token", ""));
        httpPost.setHeader("cm", prefsHelper.getString("channel", ""));
        // Without braces this if covers only the try statement; the headers below are set whatever
        // data is.
        if (data != null)
            try {
                StringEntity entity = new StringEntity(data.toString(), "UTF-8");
                httpPost.setEntity(entity);
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
                return "NO";
            }
		httpPost.setHeader("Accept-Encoding", "gzip");
		httpPost.setHeader("Accept",
						"application/xml,application/json,text/plain;q=0.8,*/*");

			try {
				httpPost.setHeader("versionCode", ""
						+ context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0).versionCode);

			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

            // Passing null as result means a 304 reply returns null rather than "NO".
            return executeRequest(httpPost, null);

	}

	/**
	 * It does not go through executeRequest, so unlike the other POST helpers it sends no token,
	 * Accept or Accept-Encoding header and reads the body as plain UTF-8 text with no gzip
	 * handling.
	 */
	public static String httpPostForm(String url, Context context,
			List<NameValuePair> postParams) {
		String response = "NO";

		try {
			HttpPost httpPost = new HttpPost(url);
			PrefsHelper prefsHelper = new PrefsHelper(context);

			httpPost.setHeader("cm", prefsHelper.getString("channel", ""));
			try {
				httpPost.setHeader("versionCode", ""
						+ context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0).versionCode);

			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			if (postParams != null)
				httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			DefaultHttpClient httpClient = getHttpClient();
			// Locking the shared client keeps this call from overlapping executeRequest calls on
			// other threads.
			synchronized (httpClient) {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				Header[] headers = httpResponse.getAllHeaders();

				int code = httpResponse.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					for (Header header : headers) {
						LogUtil.log("登录token" + header.getName());
						// The name comparison is case-sensitive, so only a header named exactly
						// token replaces the stored token.
						if ("token".equals(header.getName())) {
							// 缓存token
							prefsHelper.putString("token", header.getValue());
						}
					}
					response = EntityUtils
							.toString(httpResponse.getEntity(), "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception or a non-200 status leaves the "NO" default.
		return response;
	}

	/**
	 * Returns the decoded body on 200, the passed-in result on 304, and "NO" for any other status
	 * or an I/O failure. Example: a 404 gives "NO", while a 304 after httpGet with result "abc"
	 * gives "abc".
	 */
	public static String executeRequest(HttpUriRequest request, String result) {
		String response = "NO";

		HttpResponse httpResponse;
		DefaultHttpClient httpClient = getHttpClient();
		try {
			synchronized (httpClient) {
				httpResponse = httpClient.execute(request);
				int code = httpResponse.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					Header cHeader = entity.getContentEncoding();
					// DefaultHttpClient does not decompress on its own, so a Content-Encoding of
					// exactly gzip is inflated here; any other encoding is read as UTF-8 text.
					if (cHeader != null && "gzip".equals(cHeader.getValue())) {
						GZIPInputStream gInputStream = new GZIPInputStream(
								entity.getContent());
						ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
						final byte[] buffer = new byte[4096];
						// Copies the inflated stream in 4 KB chunks until read returns -1.
						for (int n; (n = gInputStream.read(buffer)) != -1;)
							bOutputStream.write(buffer, 0, n);
						gInputStream.close();
						result = new String(bOutputStream.toByteArray(),"utf-8");
					} else {
						result = EntityUtils.toString(entity, "UTF-8");
					}
					response = result;

				} else if (code == HttpStatus.SC_NOT_MODIFIED) {
					response = result;
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}




	/**
	 * Double-checked locking: the unlocked check keeps later calls lock-free, and the second check
	 * under the lock stops two threads that both saw null from building two clients.
	 */
	public static DefaultHttpClient getHttpClient() {

		if (httpClient == null) {
			synchronized (DefaultHttpClient.class) {
				if (httpClient == null) {
					HttpParams params = new BasicHttpParams();
					// 超时8秒
					int timeout = 8000;
					configureParams(params, timeout);
					DefaultHttpClient client = new DefaultHttpClient(params);

					setRetryHandler(client);
					// The field is assigned only after the retry handler is installed, so other
					// threads never see a partly configured client.
					httpClient = client;
				}
			}
		}

		return httpClient;
	}

	private static void setRetryHandler(DefaultHttpClient httpClient) {

		// 设置重试机制
		HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {

			@Override
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				LogUtil.log("------");
				// executionCount counts the attempts made so far, so this allows at most one
				// retry: the first failure (count 1) may retry and the second (count 2) stops.
				if (executionCount >= 2) {
					return false;
				}

				// The original request is read from the execution context to tell bodyless
				// requests from entity-enclosing ones such as POST.
				HttpRequest request = (HttpRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);

				// The server closed the connection without replying, so a request without a body is
				// retried; a POST may have been processed already.
				if (exception instanceof NoHttpResponseException) {

					return !(request instanceof HttpEntityEnclosingRequest);
				}

				// SSLHandshakeException is a subclass of SSLException, so both checks refuse a
				// retry and their order does not matter.
				if (exception instanceof SSLHandshakeException) {
					return false;
				}

				// 连接失败，不需要重试
				if (exception instanceof ConnectException) {
					return false;
				}

				if (exception instanceof SSLException) {
					return false;
				}

				// Timeouts are InterruptedIOException and get retried for requests without a body.
				if (exception instanceof InterruptedIOException) {
					return !(request instanceof HttpEntityEnclosingRequest);
				}
				if (exception instanceof UnknownHostException) {
					return false;
				}

				// Any other IOException is retried once, for requests without a body only.
				if (!(request instanceof HttpEntityEnclosingRequest)) {
					return true;
				}

				return false;
			}
		};

		httpClient.setHttpRequestRetryHandler(requestRetryHandler);

	}

	private static void configureParams(HttpParams params, int timeout) {

		// The same timeout in milliseconds bounds both connecting and each socket read.
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		// false leaves Nagle's algorithm on, so small writes may be combined before sending.
		HttpConnectionParams.setTcpNoDelay(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 1024 * 1024);
		// Browser-style agent used by requests that do not set their own User-Agent header.
		HttpProtocolParams
				.setUserAgent(
						params,
						"Mozilla/5.0 (Linux; Android 4.0.4;"
								+ " Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 "
								+ "(KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
	}


	/**
	 * Returns false when the connectivity service is unavailable or no network is active;
	 * otherwise reports whether the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}


    /**
     * Form-encoded POST sent through executeRequest, so unlike httpPostForm it sends the token and
     * handles gzip replies but does not store a returned token.
     */
    public static String httpPostEncoded(String urlStr, Context context, List<NameValuePair> params){

        PrefsHelper prefsHelper = new PrefsHelper(context);
        HttpPost httpPost = new HttpPost(urlStr);
        httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
        // setHeader replaces the text/xml value set just above, so the form content type is the
        // one sent.
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("User-Agent", "Bookleaf");
        httpPost.setHeader("token", prefsHelper.getString("token", ""));
        httpPost.setHeader("cm", prefsHelper.getString("channel", ""));
        if (params != null)
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "NO";
            }
        httpPost.setHeader("Accept-Encoding", "gzip");
        httpPost.setHeader("Accept",
                "application/xml,application/json,text/plain;q=0.8,*/*");

        try {
            httpPost.setHeader("versionCode", ""
                    + context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return executeRequest(httpPost, null);

    }



}
