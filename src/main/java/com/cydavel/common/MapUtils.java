package com.cydavel.common;

import org.json.JSONObject;

import java.util.Map;

public class MapUtils {

	/** The map as JSON object text, e.g. {"id":"5"}. */
	public static String mapToString(Map<String, String> map) {
		return new JSONObject(map).toString();
	}
}
