package com.cydavel.ccreader.util;

import android.app.Activity;

public class ScreenUtil {

	/** The status bar's height in px (0 when the system names none). */
	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
