package com.cydavel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, so code without an Activity (a Service) can show a dialog on it.
 * The application registers it as ActivityLifecycleCallbacks.
 */
public class ActivityHolder implements Application.ActivityLifecycleCallbacks {
	private static WeakReference<Activity> current = new WeakReference<Activity>(null);

	public static Context getCurrent() {
		return current.get();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		current = new WeakReference<Activity>(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		current = new WeakReference<Activity>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (current.get() == activity) {
			current = new WeakReference<Activity>(null);
		}
	}
}
