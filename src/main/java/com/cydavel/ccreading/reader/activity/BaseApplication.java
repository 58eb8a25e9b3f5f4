/*
 * Application subclass that records, on the main thread at startup, a static reference to itself
 * and a Handler bound to that thread. Other code can then reach the context and post to the main
 * thread from anywhere.
 */
package com.cydavel.ccreading.reader.activity;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BaseApplication extends Application {
	private static Looper mainLooper;
	private static Handler mainHandler;
	private static BaseApplication instance;
	private static int mainThreadId = -1;
	private static Thread mainThread;
	
	@Override
	public void onCreate() {
		mainThreadId = android.os.Process.myTid();
		mainThread = Thread.currentThread();
        // Created inside onCreate, which runs on the main thread, so this no-argument Handler is
        // bound to the main looper.
        mainHandler = new Handler();
        mainLooper = getMainLooper();
        instance = this;
        super.onCreate();
    }	

	public static Context getContext() {
		return instance;
	}

	public static Handler getHandler() {
		return mainHandler;
	}
}
