package com.cydavel.ccreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cydavel.ccreading.reader.b.PayCallback;
import com.cydavel.ccreading.reader.data.ChapterState;

/**
 * The dialogs that ask the user before an account or purchase step: consent to the one-tap
 * phone login, a yes/no confirmation, and the chapter pay dialog.
 */
public class AuthFlowHelper {

	/** Asks for consent to the one-tap phone login, which reads the number and sends an SMS. */
	public static void start(Activity activity, AuthFlowCallback callback) {
		showConfirmDialog(activity, "本机号码一键登录需要读取手机号码并发送一条短信，是否继续？", "继续", callback);
	}

	public static void requestAuth(Activity activity, AuthFlowCallback callback) {
		start(activity, callback);
	}

	/** Answers 1 for the confirm button and 0 for cancel or back. */
	public static void showConfirmDialog(Activity activity, String message, String confirmText,
										 final AuthFlowCallback callback) {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(1);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(0);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onResult(0);
					}
				})
				.show();
	}

	/**
	 * Offers to buy a chapter with coins (pay way 0) or, when cmccPay is set, by phone bill (pay
	 * way 1). The price shown is the server's, or price when the server gave none.
	 */
	public static void showPayDialog(final Activity activity, String chapterName, int price,
									 ChapterState state, boolean cmccPay, final PayCallback callback) {
		if (activity.isFinishing()) {
			return;
		}
		int shownPrice = state.getPrice() > 0 ? state.getPrice() : price;
		String message = "《" + chapterName + "》" + ("book".equals(state.getPriceType()) ? "需购买全本" : "为付费章节")
				+ "\n价格：" + shownPrice + " 虫币\n余额：" + state.getBalance() + " 虫币";
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("购买章节")
				.setMessage(message)
				.setPositiveButton("虫币购买", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onPay(0, true);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCancel();
					}
				});
		if (cmccPay) {
			builder.setNeutralButton("话费购买", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onPay(1, true);
				}
			});
		}
		builder.show();
	}
}
