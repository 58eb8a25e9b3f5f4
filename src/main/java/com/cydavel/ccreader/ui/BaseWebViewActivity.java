/*
 * Hosts a WebView page with a header, a back/forward/refresh/stop bar, a progress bar and a
 * network-error panel, and is the base that the page activities here extend. onCreate wires the
 * views, installs a chrome client and WebViewEventClient, builds the token and cm headers from the
 * intent, and prepares the portrait file; subclasses then call the protected helpers such as
 * loadUrl. Headers are sent only to pages whose host matches the app's web base URL. A page's
 * file-chooser request runs a dialog, then a camera or gallery activity, then a crop activity, and
 * fileCallback is held across these steps until onActivityResult answers it.
 */
package com.cydavel.ccreader.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreading.reader.data.ApiConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseWebViewActivity extends BaseContextActivity implements
		View.OnClickListener {

	private TextView titleView;
	private ProgressBar progressBar;
	private View backButton, extraButton, controlLayout, networkErrorLayout,
			reloadButton;
	private ImageView backwardButton, forwardButton, refreshButton, stopButton;
	/**
	 * The page's pending file-chooser callback, set when a chooser opens and set back to null once
	 * answered; it is a wildcard type because code 5 answers it as ValueCallback<Uri> and code 6
	 * as ValueCallback<Uri[]>.
	 */
	private ValueCallback<?> fileCallback;
	/**
	 * File that both the camera and the crop step write to and that is handed back to the page;
	 * set in onCreate.
	 */
	private Uri photoUri;
	/**
	 * historyClearPending asks onPageFinished to clear history once more; loadFailed keeps the
	 * error panel up through onPageFinished until a reload or back navigation resets it.
	 */
	private boolean historyClearPending, loadFailed = false;

	protected Context context;
	protected WebView webView;
	/**
	 * Built in onCreate from the token and cm intent extras; subclasses may overwrite entries
	 * after super.onCreate and before loading.
	 */
	public Map<String, String> headers;

	/**
	 * Shows a bottom, screen-wide dialog offering camera or gallery; crop selects the even request
	 * codes 2 and 4, which end in the Uri[] answer, while odd codes end in a single Uri.
	 * Cancelling answers null so the page's chooser is not left waiting.
	 */
	private Dialog showPhotoChooser(final ValueCallback<?> callback,
			final boolean crop) {
		fileCallback = callback;
		final Dialog dialog = new Dialog(this, R.style.activity_dialog_style);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		final View view = LayoutInflater.from(this).inflate(
				R.layout.photo_source_chooser, null);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				fileCallback.onReceiveValue(null);
				fileCallback = null;
			}
		});
		view.findViewById(R.id.photo_chooser_camera_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						takePhoto(crop ? 2 : 1);
					}
				});
		view.findViewById(R.id.photo_chooser_galary_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						pickImage(crop ? 4 : 3);
					}
				});
		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The dialog window is widened to the full display width in pixels.
		lp.width = dm.widthPixels;
		window.setAttributes(lp);

		dialog.show();

		return dialog;
	}

	/**
	 * Asks a crop activity for a 1:1, 120x120 JPEG written to photoUri instead of returned as
	 * data; the read grant lets it open a content Uri picked from the gallery.
	 */
	private void cropImage(Uri data, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The camera writes its full image to photoUri, which the crop step then reads and overwrites.
	 */
	private void takePhoto(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, requestCode);
	}

	private void pickImage(int requestCode) {
		// The chosen image's Uri comes back in the result Intent's data, read in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	protected void hideControls() {
		controlLayout.setVisibility(View.GONE);
	}

	protected void showExtraButton(int extraIconId) {
		extraButton.setBackgroundResource(extraIconId);
		extraButton.setVisibility(View.VISIBLE);
	}

	protected void addJsInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	protected void loadUrl(String url) {
		// Non-site URLs get an empty header map so the token and cm values are not sent to other
		// hosts; a javascript: URL has no host and also gets the empty map.
		webView.loadUrl(url, isSiteUrl(url) ? headers
				: new HashMap<String, String>());
	}

	// true for a page of the app's own server, the only host that gets the
	// token headers
	protected boolean isSiteUrl(String url) {
		// A URL without a host, such as javascript:..., parses to a null host, so equalsIgnoreCase
		// returns false; a null base host also gives false.
		String host = Uri.parse(ApiConfig.WEB_BASE_URL).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	// a page of the app's own server loads here with the token headers; any
	// other opens in NewWebViewActivity, which has no account bridge
	protected void openLink(WebView view, String url) {
		if (isSiteUrl(url))
			view.loadUrl(url, headers);
		else
			startActivity(new Intent(this, NewWebViewActivity.class).putExtra(
					"url", url));
	}

	protected void clearWebHistory() {
		// Clearing now drops entries already recorded; the flag makes onPageFinished clear again
		// when the next load completes, so entries added by a load still in progress are removed
		// too.
		historyClearPending = true;
		webView.clearHistory();
	}

	protected void setTitleText(int textId) {
		titleView.setText(textId);
	}

	/**
	 * Returns whether a back step was taken; subclasses finish the activity when it is false.
	 */
	protected boolean goBackIfPossible() {
		boolean canGoBack = webView.canGoBack();
		if (canGoBack) {
			webView.goBack();
		}
		return canGoBack;
	}

	protected void exitPage() {
		finish();
	}

	protected void onExtraClick() {
		// nothing to do
	}

	protected void enableCache() {
		// LOAD_NO_CACHE makes every load go to the network rather than use cached responses.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	// 1/2: camera, 3/4: gallery, 5/6: crop; odd codes answer a single Uri
	// callback, even codes the Uri[] file chooser callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Traced: camera with crop is code 2, which becomes crop code 2+5-1=6; gallery without
		// crop is 3, which becomes 3+5-3=5. Results that arrive while fileCallback is null, for
		// example after the dialog was cancelled, are ignored.
		switch (requestCode) {
		case 1:
		case 2:
			if (fileCallback != null)
				cropImage(photoUri, requestCode + 5 - 1);
			break;
		case 3:
		case 4:
			if (fileCallback != null) {
				// A cancelled pick or missing data gives null, which is answered at once and ends
				// the chooser.
				Uri imgUri = data != null && resultCode == RESULT_OK ? data
						.getData() : null;
				if (imgUri == null) {
					fileCallback.onReceiveValue(null);
					fileCallback = null;
				} else {
					cropImage(imgUri, requestCode + 5 - 3);
				}
			}
			break;
		case 5:
		case 6:
			if (fileCallback != null) {
				// Either shape receives photoUri on success or null on cancel, and the callback is
				// then dropped so a later result cannot answer it again.
				boolean cropped = resultCode == RESULT_OK;
				if (requestCode == 5)
					((ValueCallback<Uri>) fileCallback)
							.onReceiveValue(cropped ? photoUri : null);
				else
					((ValueCallback<Uri[]>) fileCallback)
							.onReceiveValue(cropped ? new Uri[] { photoUri } : null);
				fileCallback = null;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			exitPage();
			break;
		case R.id.header_extra:
			onExtraClick();
			break;
		case R.id.webview_backward_iv:
			webView.goBack();
			break;
		case R.id.webview_forward_iv:
			webView.goForward();
			break;
		case R.id.webview_refresh_iv:
			webView.reload();
			break;
		case R.id.webview_stop_iv:
			webView.stopLoading();
			break;
		case R.id.reload_tv:
			// Clearing loadFailed first lets the next onPageFinished hide the error panel if the
			// reload succeeds.
			loadFailed = false;
			webView.reload();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.base_webview_activity);
		titleView = (TextView) findViewById(R.id.header_title);
		progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		backButton = findViewById(R.id.header_back);
		extraButton = findViewById(R.id.header_extra);
		controlLayout = findViewById(R.id.webview_control_lay);
		backwardButton = (ImageView) findViewById(R.id.webview_backward_iv);
		forwardButton = (ImageView) findViewById(R.id.webview_forward_iv);
		refreshButton = (ImageView) findViewById(R.id.webview_refresh_iv);
		stopButton = (ImageView) findViewById(R.id.webview_stop_iv);
		webView = (WebView) findViewById(R.id.webview);
		networkErrorLayout = findViewById(R.id.network_error_lay);
		reloadButton = findViewById(R.id.reload_tv);

		titleView.setText("");
		backButton.setOnClickListener(this);
		extraButton.setOnClickListener(this);
		// Back and forward start disabled; doUpdateVisitedHistory enables them as history grows.
		backwardButton.setEnabled(false);
		backwardButton.setOnClickListener(this);
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		// Each new activity starts with no cached content and no history.
		webView.clearCache(true);
		webView.clearHistory();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				finish();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Titles are ignored while the error panel shows, so the header keeps its text
				// instead of taking the error page's title.
				if (!TextUtils.isEmpty(title))
					if (networkErrorLayout.getVisibility() == View.GONE)
						titleView.setText(title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// Returning true tells WebView the callback will be answered; crop is true here,
				// so the flow ends at code 6 with a Uri[].
				fileCallback = filePathCallback;
				showPhotoChooser(filePathCallback, true);
				return true;
			}
		});
		webView.setWebViewClient(new WebViewEventClient());

		headers = new HashMap<String, String>();
		// A missing extra puts a null value into the map.
		headers.put("token", getIntent().getStringExtra("token"));
		headers.put("cm", getIntent().getStringExtra("cm"));

		// The directory is created before photoUri points into it, since the camera and crop
		// activities write that file.
		FileUtils.makeDirs(ApiConfig.dataDir);
		photoUri = Uri.fromFile(new File(ApiConfig.dataDir, "portrait.jpg"));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key steps through page history first and falls back to the default handling
		// only at the first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			loadFailed = false;
			webView.goBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Keeps the nav buttons, progress bar, refresh/stop swap and error panel in step with page
	 * loads, and routes navigations so only site pages get the headers.
	 */
	protected class WebViewEventClient extends WebViewClient {

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			// Button states follow the WebView's own history each time a visit is recorded.
			if (view.canGoBack()) {
				backwardButton.setEnabled(true);
			} else {
				backwardButton.setEnabled(false);
			}
			if (view.canGoForward()) {
				forwardButton.setEnabled(true);
			} else {
				forwardButton.setEnabled(false);
			}
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			if (historyClearPending) {
				historyClearPending = false;
				webView.clearHistory();
			}
			// After a failed load the panel stays up; only the reload button or the back key
			// clears loadFailed.
			if (!loadFailed) {
				networkErrorLayout.setVisibility(View.GONE);
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// From M on, the request-based overload below handles errors, so this one acts only on
			// older releases and the panel is not handled twice.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				networkErrorLayout.setVisibility(View.VISIBLE);
				loadFailed = true;
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			// Failures of images, scripts and other subresources are ignored; only a failed main
			// page shows the panel.
			if (request.isForMainFrame()) {
				networkErrorLayout.setVisibility(View.VISIBLE);
				loadFailed = true;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				// Web and javascript: URLs for other hosts return false so the WebView loads them
				// itself without headers; site pages are loaded here with headers, since a plain
				// navigation would not carry them.
				if ((url.startsWith("http:") || url.startsWith("https:") || url
						.startsWith("javascript:"))) {
					if (!isSiteUrl(url))
						return false;
					view.loadUrl(url, headers);
					return true;
				}
				// Any other scheme, such as tel:, is handed to an installed app if one resolves;
				// otherwise a long toast asks the user to install one and false leaves the WebView
				// to try the URL itself.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				List<ResolveInfo> activities = getPackageManager()
						.queryIntentActivities(intent, 0);
				if (activities.size() > 0) {
					startActivity(intent);
					return true;
				} else {
					Toast.makeText(BaseWebViewActivity.this,
							"如果加载不正常，请安装相应的应用后再重试！", Toast.LENGTH_LONG)
							.show();
					return false;
				}
			}
			return false;
		}
	}

}
