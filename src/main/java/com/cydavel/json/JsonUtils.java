package com.cydavel.json;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtils {

	/** Each key of the object with its value as text. */
	public static HashMap<String, String> toMap(JSONObject object) {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.optString(key));
		}
		return map;
	}
}
