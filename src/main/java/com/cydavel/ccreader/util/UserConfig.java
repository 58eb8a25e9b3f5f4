package com.cydavel.ccreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The user's buying and loading choices. Auto-buy (Settings) and auto-pay (the reader) are one
 * setting, as are auto-preload and preload. The pay type is "mxb" (coins) or "hf" (phone bill).
 */
public class UserConfig {
	private static final String PREFS = "user_config";
	private static final String KEY_PAY_TYPE = "pay_type";
	private static final String KEY_AUTO_PAY = "auto_pay";
	private static final String KEY_AUTO_PRELOAD = "auto_preload";

	private static UserConfig instance;
	private final Context context;
	private final SharedPreferences prefs;

	private UserConfig(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized UserConfig getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new UserConfig(app);
		}
		return instance;
	}

	public String getPayType() {
		return prefs.getString(KEY_PAY_TYPE, null);
	}

	public void setPayType(String payType) {
		prefs.edit().putString(KEY_PAY_TYPE, payType).apply();
	}

	/** True once a pay type has been chosen. */
	public boolean isRememberPayType() {
		return !TextUtils.isEmpty(getPayType());
	}

	public boolean isAutoPay() {
		return prefs.getBoolean(KEY_AUTO_PAY, false);
	}

	public void setAutoPay(boolean autoPay) {
		prefs.edit().putBoolean(KEY_AUTO_PAY, autoPay).apply();
	}

	public boolean isAutoBuy() {
		return isAutoPay();
	}

	public void setAutoBuy(boolean autoBuy) {
		setAutoPay(autoBuy);
	}

	public boolean isPreloadEnabled() {
		return prefs.getBoolean(KEY_AUTO_PRELOAD, true);
	}

	public boolean isAutoPreload() {
		return isPreloadEnabled();
	}

	public void setAutoPreload(boolean autoPreload) {
		prefs.edit().putBoolean(KEY_AUTO_PRELOAD, autoPreload).apply();
	}
}
