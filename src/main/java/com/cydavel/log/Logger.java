/*
 * Sends debug, info and error through the same LogUtil.logTagged call, so the levels look the same
 * in the log. Only the three-argument debug adds the exception's text.
 */
package com.cydavel.log;

import com.cydavel.ccreading.reader.utils.LogUtil;

/**
 * Tagged logging, through the app's LogUtil.
 */
public class Logger {

	public static void debug(String tag, String message) {
		LogUtil.logTagged(message, tag);
	}

	public static void debug(String tag, String message, Exception e) {
		LogUtil.logTagged(message + ": " + e, tag);
	}

	public static void info(String tag, String message) {
		LogUtil.logTagged(message, tag);
	}

	public static void error(String tag, String message) {
		LogUtil.logTagged(message, tag);
	}
}
