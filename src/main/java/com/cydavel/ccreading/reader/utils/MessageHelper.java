package com.cydavel.ccreading.reader.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short messages (toasts) and the "please wait" dialogs a screen shows while a request runs.
 * A dialog is returned unshown; the caller shows and dismisses it.
 */
public class MessageHelper {
	private Context context;

	public MessageHelper(Context context) {
		this.context = context;
	}

	public void show(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(String message) {
		show(message);
	}

	public void showToast(String message) {
		show(message);
	}

	public Dialog createLoadingDialog() {
		return createLoadingDialog("加载中...");
	}

	/** A small dialog with a spinner and message; back cancels it, a touch outside does not. */
	public Dialog createLoadingDialog(String message) {
		int pad = DensityUtils.dpToPx(16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.parseColor("#E6333333"));
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return dialog;
	}

	public Dialog createProgressDialog() {
		return createLoadingDialog();
	}

	public Dialog createProgressDialog(String message) {
		return createLoadingDialog(message);
	}

	public Dialog createDialog(String message) {
		return createLoadingDialog(message);
	}

	public Dialog showLoading(String message) {
		return createLoadingDialog(message);
	}
}
