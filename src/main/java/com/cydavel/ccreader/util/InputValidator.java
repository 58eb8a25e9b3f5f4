/*
 * Each check returns false for null and otherwise needs the whole text to match one precompiled
 * pattern; the paired names share the same check.
 */
package com.cydavel.ccreader.util;

import java.util.regex.Pattern;

/**
 * Checks what the user typed in the login and registration forms.
 */
public class InputValidator {
	/**
	 * Eleven digits starting with 1: "12345678901" matches, a number with a leading "+" or country
	 * code does not.
	 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/** 6-16 letters, digits or underscores. */
	private static final Pattern PASSWORD = Pattern.compile("^\\w{6,16}$");
	/** The SMS code: 4 to 6 digits. */
	private static final Pattern CODE = Pattern.compile("^\\d{4,6}$");

	public static boolean isPhoneNumber(String text) {
		return text != null && PHONE.matcher(text).matches();
	}

	public static boolean isValidPhone(String text) {
		return isPhoneNumber(text);
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isValidEmail(String text) {
		return isEmail(text);
	}

	public static boolean isValidPassword(String text) {
		return text != null && PASSWORD.matcher(text).matches();
	}

	public static boolean isValidCode(String text) {
		return text != null && CODE.matcher(text).matches();
	}

	public static boolean isCaptcha(String text) {
		return isValidCode(text);
	}
}
