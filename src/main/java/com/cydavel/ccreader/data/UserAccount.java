package com.cydavel.ccreader.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in account: its type (ACCOUNT_TYPE_BASE_ACCOUNT, ACCOUNT_TYPE_PHONE, ACCOUNT_TYPE_QQ,
 * ACCOUNT_TYPE_WEIXIN) and its "feature_*" values, all kept as text. Once AccountManager has saved
 * it, every change is written through to storage.
 */
public class UserAccount {
	private final String type;
	private final Map<String, String> features = new HashMap<String, String>();
	AccountManager owner;

	UserAccount(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getAccountType() {
		return type;
	}

	Map<String, String> getFeatures() {
		return features;
	}

	// Getters: null when the feature is absent

	public String getString(String key) {
		synchronized (features) {
			return features.get(key);
		}
	}

	public String getProperty(String key) {
		return getString(key);
	}

	public String getFeature(String key) {
		return getString(key);
	}

	public String getFeatureValue(String key) {
		return getString(key);
	}

	public String getValue(String key) {
		return getString(key);
	}

	/** Whether the feature is on: stored as true. */
	public boolean hasFeature(String key) {
		return getBoolean(key);
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	/** 0 when the feature is absent or not a whole number. */
	public int getInt(String key) {
		try {
			return Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Setters: the value is stored as its text

	public void put(String key, Object value) {
		synchronized (features) {
			features.put(key, value == null ? null : String.valueOf(value));
		}
		if (owner != null) {
			owner.store(this);
		}
	}

	public void putString(String key, Object value) {
		put(key, value);
	}

	public void setProperty(String key, Object value) {
		put(key, value);
	}

	public void setFeature(String key, Object value) {
		put(key, value);
	}

	public void setValue(String key, Object value) {
		put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, value);
	}
}
