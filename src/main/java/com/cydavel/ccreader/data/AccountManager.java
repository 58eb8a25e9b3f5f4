package com.cydavel.ccreader.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Holds the signed-in account and keeps it in SharedPreferences, so a login survives a restart.
 * The getters of the current account return null while nobody is signed in.
 */
public class AccountManager {
	private static final String PREFS_NAME = "ccreader_account";
	private static final String KEY_TYPE = "account_type";
	private static AccountManager instance;

	private final Context appContext;
	private final SharedPreferences preferences;
	private UserAccount current;

	private AccountManager(Context context) {
		appContext = context.getApplicationContext();
		preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String type = preferences.getString(KEY_TYPE, null);
		if (type != null) {
			UserAccount account = new UserAccount(type);
			for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
				if (!KEY_TYPE.equals(entry.getKey())) {
					account.getFeatures().put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			account.owner = this;
			current = account;
		}
	}

	public static synchronized AccountManager getInstance(Context context) {
		// A new Application (a test's) gets a manager over its own storage.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new AccountManager(context);
		}
		return instance;
	}

	/** A new account of type, not yet saved. */
	public UserAccount createAccount(String type) {
		return new UserAccount(type);
	}

	/** The signed-in account when it has this type, else a new unsaved one of the type. */
	public synchronized UserAccount getAccount(String type) {
		if (current != null && current.getType().equals(type)) {
			return current;
		}
		return createAccount(type);
	}

	public synchronized UserAccount getCurrentAccount() {
		return current;
	}

	public UserAccount getAccount() {
		return getCurrentAccount();
	}

	public UserAccount getCurrentUser() {
		return getCurrentAccount();
	}

	public UserAccount getUser() {
		return getCurrentAccount();
	}

	public UserAccount getUserAccount() {
		return getCurrentAccount();
	}

	public UserAccount getUserInfo() {
		return getCurrentAccount();
	}

	/** Makes account the signed-in one and stores it. */
	public synchronized void saveAccount(UserAccount account) {
		if (current != null && current != account) {
			current.owner = null;
		}
		current = account;
		account.owner = this;
		store(account);
	}

	public void save(UserAccount account) {
		saveAccount(account);
	}

	/** Signs out: forgets the account here and in storage. */
	public synchronized void logout() {
		if (current != null) {
			current.owner = null;
		}
		current = null;
		preferences.edit().clear().apply();
	}

	synchronized void store(UserAccount account) {
		if (account != current) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit().clear();
		editor.putString(KEY_TYPE, account.getType());
		synchronized (account.getFeatures()) {
			for (Map.Entry<String, String> entry : account.getFeatures().entrySet()) {
				if (entry.getValue() != null) {
					editor.putString(entry.getKey(), entry.getValue());
				}
			}
		}
		editor.apply();
	}
}
