/*
 * Converts dp to pixels as dp times density, rounded half up.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp to px, rounded, with the screen's density.
 */
public class DensityUtils {

	public static int dpToPx(float dp) {
		// Adding 0.5 before the int cast rounds: at density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5
		// px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int dp(int dp) {
		return dpToPx(dp);
	}

	public static int dp2px(int dp) {
		return dpToPx(dp);
	}

	public static int dip2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
