package com.norvavel.ule.api.android;

import android.content.Context;

import com.norvavel.ule.api.cache.android.DataDbCacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 接口库的android配置
 * <p>
 * cacheConfigs is keyed by the service's runtime class name. init(context) opens the database
 * cache and reads assets/uleapi.properties, where
 * {@code <class name>=policy#unit#count} sets the cache string and
 * {@code <class name>.params=name1,name2} the key fields. No file means no entries.
 */
public class UleApiForAndroidConfig {

	private static final String PROPERTIES = "uleapi.properties";
	private static final String PARAMS_SUFFIX = ".params";

	public static Map<String, CacheConfig> cacheConfigs = new HashMap<String, CacheConfig>();

	public static void init(Context context) {
		DataDbCacheProvider.init(context);
		Properties p = new Properties();
		try {
			InputStream is = context.getAssets().open(PROPERTIES);
			try {
				p.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return;
		}
		for (String name : p.stringPropertyNames()) {
			if (name.endsWith(PARAMS_SUFFIX))
				continue;
			CacheConfig c = new CacheConfig();
			c.cfg = p.getProperty(name).trim();
			String params = p.getProperty(name + PARAMS_SUFFIX, "");
			for (String param : params.split(",")) {
				if (param.trim().length() > 0)
					c.params.add(param.trim());
			}
			cacheConfigs.put(name, c);
		}
	}
}
