package net.fendalin.viadev.android.utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSONFlattener {

	/**
	 * Each value as its string; a nested object's keys are joined to its own with ".",
	 * so {"a": {"b": 1}} gives "a.b" = "1".
	 */
	public static Map<String, String> flatten(JSONObject json) {
		Map<String, String> m = new HashMap<String, String>();
		flatten(json, "", m);
		return m;
	}

	/**
	 * prefix ends with "." below the top level; a later duplicate flattened key overwrites the
	 * earlier one.
	 */
	private static void flatten(JSONObject json, String prefix, Map<String, String> m) {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			// A JSON null comes back as JSONObject.NULL and is stored as "null".
			Object value = json.opt(key);
			if (value instanceof JSONObject) {
				flatten((JSONObject) value, prefix + key + ".", m);
			} else {
				// Arrays are not descended into: {"a": [1, 2]} gives "a" = "[1,2]".
				m.put(prefix + key, String.valueOf(value));
			}
		}
	}
}
