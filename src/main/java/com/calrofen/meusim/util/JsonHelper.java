/*
 * Converts nested Java collections to org.json values and JSON arrays back to collections. toJSON
 * walks Maps and Iterables depth-first. toList and fromJson call each other to unwrap arrays and
 * objects at any depth.
 */
package com.calrofen.meusim.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts maps and lists to org.json values and JSON arrays back to lists, recursively.
 */
public class JsonHelper {

	/**
	 * Maps become JSONObjects with toString keys, and Iterables become JSONArrays. Any other
	 * value, including null, is returned unchanged. For example, a map a -> [1, 2] yields a
	 * JSONObject whose key "a" holds a JSONArray of 1 and 2.
	 */
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			Map<?, ?> map = (Map<?, ?>) object;
			for (Map.Entry<?, ?> e : map.entrySet())
				json.put(e.getKey().toString(), toJSON(e.getValue()));
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : (Iterable<?>) object)
				json.put(toJSON(value));
			return json;
		}
		return object;
	}

	/**
	 * Returns a raw List whose elements may be nested Lists, Maps of String to Object, or plain
	 * values.
	 */
	public static List toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
			list.add(fromJson(array.get(i)));
		return list;
	}

	private static Object fromJson(Object json) throws JSONException {
		if (json instanceof JSONArray)
			return toList((JSONArray) json);
		if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, fromJson(obj.get(key)));
			}
			return map;
		}
		// JSONObject.NULL becomes Java null, so a JSON null inside an array shows up as a null
		// element.
		return json == JSONObject.NULL ? null : json;
	}
}
