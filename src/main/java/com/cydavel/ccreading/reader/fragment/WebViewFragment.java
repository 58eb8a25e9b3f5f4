/*
 * Hosts a WebView showing one channel page, chosen by type, and sends token and version headers
 * with each load. It adds pull-to-refresh, a loading and error view, and routes taps on in-page
 * links to native screens. A page loads only once viewReady is set and the fragment is visible.
 * The first load comes from initWebView or setUserVisibleHint; later loads come from refresh,
 * reload, the login broadcast, or login and register results. shouldOverrideUrlLoading always
 * returns true, so link taps never navigate this WebView; they open other activities instead, with
 * the token sent only to the site's own host.
 */
package com.cydavel.ccreading.reader.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.ui.NewWebViewActivity;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.utils.VerticalSwipeRefreshLayout;
import com.cydavel.ccreading.reader.view.LoadingView;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends BaseFragment implements
		LoadingView.ReloadListener{
	private WebView webView;
	private LoadingView loadingView;
	private View pageContent;
	/**
	 * "9" loads /all, "1" loads /boy, and any other value loads /girl.
	 */
	private String type;
	private PrefsHelper store;
	private boolean pageReady;
	private String token;
	private VerticalSwipeRefreshLayout swipeRefresh;
	/**
	 * Header map reused for every load; token is refreshed before each load and version stays
	 * fixed.
	 */
	private Map<String, String> requestParams; 
	/**
	 * Set in onPageStarted and cleared in onReceivedError; onPageFinished reveals the content only
	 * while it is true.
	 */
	private boolean loading;
	private View rootView;
	private String currentUrl;
	/**
	 * Lets setUserVisibleHint trigger only the first load.
	 */
	private Boolean firstVisible = true;

	public WebViewFragment() {
	}

	public WebViewFragment(String type) {
		this.type = type;
	}

	private void loadUrlByType() {
		// Both checks are needed: an unshown tab, or one whose views are not built, does nothing
		// here.
		if (viewReady && getUserVisibleHint()) {
			// Re-read on each load so a login made after creation is sent with the next request.
			token = store.getString("token", "");
			requestParams.put("token", token);
			if (type.equals("9")) {
				String channelUrl = ApiConfig.WEB_BASE_URL + "/all";
				webView.loadUrl(channelUrl,requestParams);
			} else if (type.equals("1")) {
				// 男生
				String channelUrl = ApiConfig.WEB_BASE_URL
						+ "/boy";
				webView.loadUrl(channelUrl,requestParams);
			} else {
				// 女生
				String channelUrl = ApiConfig.WEB_BASE_URL
						+ "/girl";
				webView.loadUrl(channelUrl,requestParams);
			}
		}
		

	}

	private void initWebView() {

		store = new PrefsHelper(context);
		token = store.getString("token", "");
		String webcache = getActivity().getFilesDir().getAbsolutePath()
				+ "/webcache";

		requestParams = new HashMap<String, String>();
		requestParams.put("token", token);
        requestParams.put("version", "1.0");
	
		
		swipeRefresh = (VerticalSwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_fresh);
		swipeRefresh.setColorSchemeColors(Color.parseColor("#FF4081"),
				Color.parseColor("#303F9F"));
        
		// 手势监听，去刷新
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadUrlByType();
			}
		});
		// 拖动控制回滚事件
		swipeRefresh
				.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
					@Override
					public boolean canChildScrollUp(SwipeRefreshLayout parent,
							View child) {
						// Return true if the WebView is scrolled down and
						// false if
						// it is scrolled to the top
						return webView.getScrollY() > 0;
					}
				});
		
		pageContent = rootView.findViewById(R.id.select_content_lay);
		loadingView = (LoadingView) rootView
				.findViewById(R.id.home_webview_loading_view);
		// Hidden at start; onReceivedError shows it as an error screen whose reload button calls
		// reload.
		loadingView.hide();
		loadingView.setReloadListener(this);
        
		// If initViews runs again, the old WebView is destroyed before the field is rebound.
		if (webView != null) {
			webView.destroy();
		}

		
		webView = (WebView) rootView.findViewById(R.id.webview_content);
		
		pageReady = true;
		// Set before loadUrlByType below, so the first load can happen here when the fragment is
		// already visible.
		viewReady = true;

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		// Network images stay blocked until onPageFinished lifts the block, so text renders first.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// 缓存用
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 自适应屏幕
		webView.getSettings().setUseWideViewPort(true); 
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// 用户存储
		webView.getSettings().setAppCacheEnabled(true);	
		webView.getSettings().setAllowFileAccess(true);
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// setMixedContentMode exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		loadUrlByType();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);	
				swipeRefresh.setRefreshing(false);
                webView.getSettings().setBlockNetworkImage(false);
				// After an error, loading is false, so content stays hidden until a new page
				// starts.
				if (loading) {
					loadingView.hide();
					pageContent.setVisibility(View.VISIBLE);
				}
				loadingDialog.dismiss();
				view.setVisibility(View.VISIBLE);

			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loading = true;
				loadingDialog.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				swipeRefresh.setRefreshing(false);
				loading = false;
				loadingDialog.dismiss();
				// Replaces the page body with a message, then hides the page in favour of the
				// error view.
				view.loadUrl("javascript:document.body.innerHTML=\"" +"网络连接失败，请检查网络"+ "\"");
				view.setVisibility(View.GONE);
				pageContent.setVisibility(View.GONE);
				loadingView.showError();
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				swipeRefresh.setRefreshing(false);
				// For ".../book/book?id=123", the text after the last "id=" gives bookId "123".
				if (url.contains("/book/book?id=")) {
					String bookId = url.substring(url.lastIndexOf("id=") + 3);

					ReaderLauncher.openBookInfo(getActivity(),
							bookId);
				} 
				else if (url.contains("/APP_OPENUSERLOGIN")) {
					// Request code 2; onActivityResult reloads on RESULT_OK.
					startActivityForResult(new Intent(getActivity(),
							LoginActivity.class), 2);
				}
				else if (url.contains("/APP_OPENREGISTER")) {
					token = store.getString("token", "");
					// An empty stored token means the user is not logged in.
					if(!token.equals("")){
						Toast.makeText(context, "您已经登录，无需再注册", Toast.LENGTH_SHORT).show();
					}else{
						startActivityForResult(new Intent(getActivity(),
								RegisterActivity.class), 5);
					}
					
				}
				//支付宝类型的支付
				else if(url.startsWith("alipays:")||url.startsWith("alipay")){
					try {
						Intent alipayIntent= new Intent("android.intent.action.VIEW", Uri.parse(url));
						startActivity(alipayIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "未检测到支付宝客户端,将打开支付宝网页支付", Toast.LENGTH_SHORT).show();
					}
				} 
				else if (url.contains("/user/recharge")||url.contains("/vip/vip")) {
					token = store.getString("token", "");
					
					LogUtil.log("open url:" + url);
					currentUrl = url;

					Intent intent = new Intent();
					
					intent.putExtra("url", url);
					// The token is sent only when the link's host matches WEB_BASE_URL's host.
					intent.putExtra("token", isSiteUrl(url) ? token : "");
					intent.putExtra("title", R.string.congcongreader);
					intent.setClass(context,
							UserInfoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				} else {
					token = store.getString("token", "");
					LogUtil.log("open url:" + url);
					currentUrl = url;
					
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("token", isSiteUrl(url) ? token : "");
					intent.putExtra("title", R.string.congcongreader);
					intent.setClass(getActivity(), NewWebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 3; on return onActivityResult re-reads the token.
					startActivityForResult(intent, 3);

				}
				// Returning true for every URL means this WebView never follows a tapped link
				// itself.
				return true;
			}
		});
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back with history goes through handler message 1, which calls goBack; otherwise
				// returning false lets the host handle back.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					handler.sendEmptyMessage(1);
					return true;
				} else {
					return false;
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// 网页标题出现404/ Error 回退

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Below API 23 an error is detected from the title; a title such as "404 Not
				// Found" steps back one page.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (title.contains("404") || title.contains("500") || title.contains("Error"))) {
					view.goBack();
				}
			}
		});
		IntentFilter loginStateFilter = new IntentFilter();
		loginStateFilter.addAction("cydavel.intent.action.login.state");
		// Registered on each initWebView and unregistered by the receiver on its first broadcast.
		getActivity().registerReceiver(loginReceiver
				, loginStateFilter);
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first means only one login-state broadcast is handled per
			// registration.
			getActivity().unregisterReceiver(loginReceiver);
			String loginstate = intent.getStringExtra("loginstate");
				
			if (loginstate.equals("finsh")) {
				loadUrlByType();
			}
		}
	};
	private void goBack() {
		webView.goBack(); 
	}

	/**
	 * Compares hosts case-insensitively; a URL without a host gives null and so false.
	 */
	private boolean isSiteUrl(String url) {
		String baseHost = Uri.parse(ApiConfig.WEB_BASE_URL).getHost();
		String host = Uri.parse(url).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(host);
	}

	/**
	 * Created in a field initializer, so it runs on the thread that created the fragment; message
	 * 1 steps the WebView back.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				goBack();
				break;
			}
		}
	};

	@Override
	public void initViews() {
		initWebView();
	}

	@Override
	public void reload() {
		loadUrlByType();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 always reloads, 2 (login) and 5 (register) reload only on RESULT_OK, and 3 only
		// refreshes the token.
		switch (requestCode) {
		case 0:
			reload();
			break;
		case 2:
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				loadUrlByType();

			}
			break;
		case 3:
			token = store.getString("token", "");
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflateView(inflater, container, R.layout.webview_fragment_new);
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			// Cleared so no later code acts on a destroyed WebView.
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		pageReady = false;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView together with the fragment; onResume resumes it.
		webView.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// firstVisible is cleared even when loadUrlByType skips because the views are not built
		// yet; in that case initWebView's own call loads the page.
		if (isVisibleToUser && firstVisible) {
            firstVisible = false; 
			loadUrlByType();
		}else{
			LogUtil.log("不可见");
		} 
	}
}
