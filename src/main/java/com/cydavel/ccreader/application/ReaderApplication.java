package com.cydavel.ccreader.application;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cydavel.app.ActivityHolder;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.BaseApplication;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.NewReaderNetCheckReceiver;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's Application: points ApiConfig at the server and holds the shared Volley queue,
 * image loader and WeChat API. getContext() and getHandler() come from BaseApplication.
 */
public class ReaderApplication extends BaseApplication {
	/** The app id the WeChat entry activities use. */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private IWXAPI wxApi;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityHolder());
		ApiConfig.setServer(System.getProperty("ccreader.server", getString(R.string.server_url)));
		// Connectivity changes reach only receivers registered at run time (Android 7 and later).
		registerReceiver(new NewReaderNetCheckReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(getRequestQueue(), new ImageLruCache());
		}
		return imageLoader;
	}

	public synchronized IWXAPI getWxApi() {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
			wxApi.registerApp(WX_APP_ID);
		}
		return wxApi;
	}
}
