package com.rennero.raymedi.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON into plain collections.
 */
public class JSONUtil {

	/**
	 * @return the object as a HashMap: objects become HashMaps, arrays ArrayLists, null null and
	 *         every other value its text
	 */
	public static Map getHashMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return getHashMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		// JSONObject.NULL is a marker object, not Java null; both become null, so callers test for
		// null only.
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		// Numbers and booleans become text too: 12 becomes "12", true becomes "true".
		return value.toString();
	}
}
