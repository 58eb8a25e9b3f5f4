/*
 * Looks up one key in the application's manifest meta-data through the PackageManager and turns
 * the stored value into text. Every public getter forwards to getMetaData with the same key, so
 * they all give the same answer for the same key.
 */
package com.cydavel.ccreader.codelib.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data, e.g. the channel ids "Dream_Reader_CHANNELID" and
 * "UMENG_CHANNEL". Returns null when the key is absent.
 */
public class ChannelUtils {

	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// A number or boolean in the meta-data goes through String.valueOf, so an integer 5
			// comes back as "5".
			if (metaData != null && metaData.get(key) != null) {
				return String.valueOf(metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for the app's own package name. A failure here is only logged, and the
			// method falls through to null, just as for a missing key.
			e.printStackTrace();
		}
		return null;
	}

	public static String getChannel(Context context, String key) {
		return getMetaData(context, key);
	}

	public static String getChannelId(Context context, String key) {
		return getMetaData(context, key);
	}

	public static String getConfigValue(Context context, String key) {
		return getMetaData(context, key);
	}

	public static String getMetaValue(Context context, String key) {
		return getMetaData(context, key);
	}

	public static String getValue(Context context, String key) {
		return getMetaData(context, key);
	}
}
