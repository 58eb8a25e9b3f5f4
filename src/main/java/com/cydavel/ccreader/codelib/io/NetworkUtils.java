package com.cydavel.ccreader.codelib.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cydavel.ccreading.reader.utils.HttpClientUtil;

/**
 * Network facts: the connection type and the mobile operator code.
 */
public class NetworkUtils {

	/** The mobile operator (MCC+MNC, e.g. "46000"); "" when unknown. */
	public static String getNetworkOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		return operator == null ? "" : operator;
	}

	public static String getNetworkInfo(Context context) {
		return getNetworkOperator(context);
	}

	/** "wifi", "mobile", another type name in lower case, or "none" when offline. */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		String type = info.getTypeName();
		return type == null ? "" : type.toLowerCase();
	}

	public static boolean isConnected(Context context) {
		return HttpClientUtil.isNetworkConnected(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return HttpClientUtil.isNetworkConnected(context);
	}
}
