package com.norvavel.ule.api.cache;

import com.norvavel.ule.api.httptaskresult;

import java.util.HashMap;

/**
 * 内存缓存
 * <p>
 * Process-wide. Each key holds a one-pair map {expiry millis as String -> result}; put replaces
 * the whole entry.
 */
public class DataMemoryCacheProvider {

	private static final HashMap<String, HashMap<String, httptaskresult>> caches = new HashMap<String, HashMap<String, httptaskresult>>();

	/**
	 * @return the entry for key, or null
	 */
	public static synchronized HashMap<String, httptaskresult> get(String key) {
		return caches.get(key);
	}

	public static synchronized void put(String key, String expired, httptaskresult data) {
		HashMap<String, httptaskresult> entry = new HashMap<String, httptaskresult>();
		entry.put(expired, data);
		caches.put(key, entry);
	}

	public static synchronized void remove(String key) {
		caches.remove(key);
	}
}
