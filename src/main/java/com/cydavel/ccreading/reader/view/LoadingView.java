/*
 * Shows one of three states: loading with a spinner, a failure message with the spinner hidden, or
 * hidden entirely. The failed flag records whether the shown state is a failure, and onClick uses
 * it to decide whether a tap starts a reload. hide and showError only forward to showContent and
 * showLoadFailed.
 */
package com.cydavel.ccreading.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A cover laid over a page while it loads: a spinner with a message, or after a failure a message the
 * user taps to load again. Hidden once the content is there.
 */
public class LoadingView extends FrameLayout implements View.OnClickListener {

	public interface ReloadListener {
		void reload();
	}

	private ProgressBar progressBar;
	private TextView messageText;
	private ReloadListener reloadListener;
	private boolean failed;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		// Being clickable lets the cover take taps, so they never reach the content underneath
		// while it is shown.
		setClickable(true);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		progressBar = new ProgressBar(context);
		box.addView(progressBar);
		messageText = new TextView(context);
		messageText.setTextColor(Color.DKGRAY);
		messageText.setGravity(Gravity.CENTER);
		messageText.setPadding(0, 24, 0, 24);
		box.addView(messageText);
		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setOnClickListener(this);
	}

	public void setReloadListener(ReloadListener listener) {
		reloadListener = listener;
	}

	/** message: the text under the spinner; null for the default. */
	public void showLoading(String message) {
		// Clearing the flag means taps during loading do nothing.
		failed = false;
		progressBar.setVisibility(View.VISIBLE);
		messageText.setText(message == null ? "正在加载中..." : message);
		setVisibility(View.VISIBLE);
	}

	public void showContent() {
		failed = false;
		setVisibility(View.GONE);
	}

	public void hide() {
		showContent();
	}

	public void showLoadFailed() {
		showFailure("加载失败，点击重试");
	}

	public void showError() {
		showLoadFailed();
	}

	public void showNetworkError() {
		showFailure("网络连接失败，点击重试");
	}

	private void showFailure(String message) {
		// Only this state arms the tap-to-retry path in onClick.
		failed = true;
		progressBar.setVisibility(View.GONE);
		messageText.setText(message);
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Taps made while loading, or made when no listener is set, are taken and ignored. The
		// spinner is shown before reload() runs, so a listener that fails at once can put its
		// failure state back over it.
		if (failed && reloadListener != null) {
			showLoading(null);
			reloadListener.reload();
		}
	}
}
