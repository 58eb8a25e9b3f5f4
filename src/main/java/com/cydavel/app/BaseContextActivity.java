package com.cydavel.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. The pay results that LifecycleDispatcher fires (onPaymentSucceeded,
 * onPaymentFailed, onPaymentCanceled) arrive here as onPaySuccess / onPayFailed / onPayCanceled,
 * which a screen overrides.
 */
public class BaseContextActivity extends FragmentActivity {

	public void onPaySuccess() {
	}

	public void onPayFailed() {
	}

	public void onPayCanceled() {
	}

	public void onPaymentSucceeded() {
		onPaySuccess();
	}

	public void onPaymentFailed() {
		onPayFailed();
	}

	public void onPaymentCanceled() {
		onPayCanceled();
	}
}
