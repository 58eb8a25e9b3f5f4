package com.cydavel.ccreader.codelib.io;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks on server replies.
 */
public class ResponseUtils {

	/** True for a string that is neither null nor empty. */
	public static boolean isNotEmpty(String response) {
		return !TextUtils.isEmpty(response);
	}

	/** True when response parses as a JSON object. */
	public static boolean isValidJson(String response) {
		if (TextUtils.isEmpty(response)) {
			return false;
		}
		try {
			new JSONObject(response);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
