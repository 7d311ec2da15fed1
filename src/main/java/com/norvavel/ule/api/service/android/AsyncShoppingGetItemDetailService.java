/*
 * Fetches item detail asynchronously and caches results in memory first and then in a database.
 * Configuration comes from a registered CacheConfig or from a properties resource, and a present
 * CacheConfig decides which public fields make up the cache key. execute hands the request to a
 * runablehttptask4ule that reports back through the _hd Handler. Error either re-runs getData
 * after _delay through that Handler or, once retries are exhausted, notifies serviceLinstener.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetItemDetailService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingGetItemDetailService extends
		ShoppingGetItemDetailService {

	private static final String TAG = "AsyncShoppingGetItemDetailService";
	/**
	 * Looked up by class name in the constructor; null means getCacheConfig uses the superclass
	 * key logic.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingGetItemDetailService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, list_id);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass()
				.getName());
		if (cacheConfig == null) {
			// Fallback cache descriptor for a class with no registered CacheConfig.
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream(
				"/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Uses this class's name as the property key. The fallback covers both a missing key and a
		// failed load, and the result replaces the constructor's value.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: " + cache);
	}

	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			// Builds the key suffix as name#value$ for every parameter that names a public field,
			// keeping params order. Example: a field list holding 3 and params [list] give
			// URL&list#3$; unmatched names are skipped silently.
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							buffer.append(fields[j].getName()).append("#")
									.append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
			// The key depends on field values read at this point, so fields must be set before the
			// key is built.
			key = config.URL + "&" + buffer.toString();
		} else {
			super.getCacheConfig();
		}
	}

	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void Error(httptaskresult result) {
		// Retries while _retryAble is true and _count is positive. Starting from _count 1, the
		// first error retries and the second reaches serviceLinstener. The Timer runs once and
		// cancels itself before posting to _hd.
		if (_retryAble && _count > 0) {

			_count--;

			final Timer time = new Timer();
			time.schedule(new TimerTask() {
				@Override
				public void run() {
					time.cancel();
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, _delay);
		}// 是否需要重试
		else if (serviceLinstener != null) {
			// Failures are suppressed while myExpired is set.
			if (myExpired == false) {
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first key of the memory entry is read; that key is the expiry string
				// passed to isExpired.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						// 走数据库查询方式
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Covers a null entry, a null result and any exception thrown above by falling back to the
		// database.
		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// 如果过期
			if (isExpired(String.valueOf(obj.expired))) {
				// An expired row is deleted and false is returned, so the caller gets no cached
				// data.
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calls the superclass directly so only memory is refilled; the override here
				// would also rewrite the database row.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = getClass().getName();
		// A non-String Response makes this cast throw.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired picks update of the existing row over insertion of a new one.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Bound to the constructing thread's Looper; retry messages and task events are both handled
	 * on that thread.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {

				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {

		return _hd;

	}

	private void OnHttpTaskEvent(Message message) {

		httptaskresult result = (httptaskresult) message.obj;

		// Dispatches on arg1; message.obj must be an httptaskresult for the cast above to succeed.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		default:
			break;
		}
	}

}
