package com.cydavel.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. The pay results that LifecycleDispatcher fires (onStart2 = paid,
 * onPause2 = failed, onResume2 = cancelled) arrive here as onPaySuccess / onPayFailed /
 * onPayCanceled, which a screen overrides.
 */
public class BaseContextActivity extends FragmentActivity {

	public void onPaySuccess() {
	}

	public void onPayFailed() {
	}

	public void onPayCanceled() {
	}

	public void onStart2() {
		onPaySuccess();
	}

	public void onPause2() {
		onPayFailed();
	}

	public void onResume2() {
		onPayCanceled();
	}
}
