// Stand-in for the Java ME flavour of org.json (outside code not served by any registry): hands on to Android's org.json.JSONObject.
package org.json.me;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class JSONObject {

	private final org.json.JSONObject object;

	public JSONObject(String source) throws JSONException {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException("source is null");
		}
	}

	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	public Object get(String key) throws JSONException {
		try {
			return wrap(object.get(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(String key) throws JSONException {
		try {
			return object.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/** A numeric string such as "0000" is read as its number. */
	public int getInt(String key) throws JSONException {
		try {
			return object.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(object.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(object.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public String optString(String key) {
		return object.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return object.optString(key, defaultValue);
	}

	public int optInt(String key) {
		return object.optInt(key);
	}

	public boolean optBoolean(String key) {
		return object.optBoolean(key);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject o = object.optJSONObject(key);
		return o == null ? null : new JSONObject(o);
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray a = object.optJSONArray(key);
		return a == null ? null : new JSONArray(a);
	}

	/** Java ME style: the names come as an Enumeration. */
	public Enumeration<String> keys() {
		// Names come back in the order the source text gave them, since Android's JSONObject keeps
		// insertion order; the Java ME org.json keeps its names in a Hashtable, so code that works
		// here may get them in another order there.
		List<String> names = new ArrayList<String>();
		Iterator<String> it = object.keys();
		while (it.hasNext())
			names.add(it.next());
		return Collections.enumeration(names);
	}

	public String toString() {
		return object.toString();
	}
}
