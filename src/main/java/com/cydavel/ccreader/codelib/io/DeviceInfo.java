/*
 * Collects device facts from Build, the display metrics, WebSettings and the phone and SIM
 * helpers, and returns each as a string. getDeviceInfo joins several of them into one line, and
 * most of the other getters are aliases of a single source.
 */
package com.cydavel.ccreader.codelib.io;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreading.reader.utils.DeviceUtils;

/**
 * Device facts sent with requests. None of them returns null except getSimInfo (null = no SIM).
 */
public class DeviceInfo {

	/** The device identifier ("facility"): md5 of ANDROID_ID + IMEI. */
	public static String getDeviceId(Context context) {
		return DeviceUtils.getDeviceId(context);
	}

	public static String getFacility(Context context) {
		return getDeviceId(context);
	}

	public static String getImei(Context context) {
		String imei = null;
		try {
			imei = DeviceUtils.getImei(context);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// An IMEI refused for lack of the phone-state permission, or not available at all, comes
		// back as "" instead of null.
		return imei == null ? "" : imei;
	}

	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width, then height, in pixels, joined by "*", for example "1080*1920".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getDeviceInfo(Context context) {
		// Builds manufacturer, model, "Android", release and resolution, separated by spaces, for
		// example "Maker X1 Android 9 1080*1920".
		return getManufacturer() + " " + getModel() + " Android " + getOsVersion() + " "
				+ getResolution(context);
	}

	public static String getUserAgent(Context context) {
		try {
			// If the WebView user agent cannot be read, the http.agent system property is used
			// instead, or "" when that is unset.
			return WebSettings.getDefaultUserAgent(context);
		} catch (RuntimeException e) {
			return System.getProperty("http.agent", "");
		}
	}

	public static String getSimInfo(Context context) {
		return SimCardReader.getImsi(context);
	}

	public static String getDeviceType() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
