/*
 * Fetches a product list for a directory asynchronously on Android, caching results in memory and
 * in a database. getCache checks memory, then the database, and answers a hit through Complete;
 * saveToCache writes both levels. Network work runs in runablehttptask4ule tasks whose events
 * arrive as Messages on _hd. Error reuses that handler to re-run getData after a delay while
 * retries remain. _hd is bound to the constructing thread's Looper.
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
import com.norvavel.ule.api.service.AppStoreGetPrdListService;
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

public class AsyncAppStoreGetPrdListService extends
		AppStoreGetPrdListService {
	private static final String TAG = "AsyncAppStoreGetPrdListService";
	/**
	 * Holds the per-class entry from UleApiForAndroidConfig.cacheConfigs. When it is null, the
	 * default cache string and the superclass key are used.
	 */
	CacheConfig cacheConfig;

	public AsyncAppStoreGetPrdListService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String dir_id,
			String app_key) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				dir_id, app_key);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(getClass()
				.getName());
		if (cacheConfig == null) {
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}

	/**
	 * Reads the entry named by this class's full name from the bundled /assets/uleapi.properties.
	 * A load IOException is printed and leaves the same default as the constructor.
	 */
	@Override
	protected void setCacheByProperties() {

		Properties p = new Properties();
		InputStream is;

		is = getClass().getResourceAsStream("/assets/uleapi.properties");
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

		cache = p.getProperty(getClass().getName(), "0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: " + cache);
	}

	/**
	 * Builds the key as config.URL plus an ampersand plus name#value$ for each configured
	 * parameter that names a public field. For example, dir_id holding 7 gives URL&dir_id#7$.
	 * Pairs follow the order of cacheConfig.params, and unmatched names add nothing.
	 */
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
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
			key = config.URL + "&" + buffer.toString();
		} else {
			super.getCacheConfig();
		}
	}

	/**
	 * Construction errors are printed and swallowed, so the listener hears nothing for that
	 * request.
	 */
	protected void execute(Configitem config) {
		try {
			// 执行HTTP请求,并注册Handler处理接收

			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each error with _retryAble set and _count above zero uses one retry. A one-shot Timer then
	 * posts TASK_RETY_MSG after _delay milliseconds, and the handler calls getData. Once retries
	 * run out, the listener gets failure unless myExpired is set.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try {
						Message msg = _hd
								.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (_getPrdListServiceLinstener != null && !myExpired) {
				_getPrdListServiceLinstener.failure(result);
			}
		}
	}

	/**
	 * The memory entry holds one expiry string mapped to its result, so the first key is the
	 * expiry. Stale entries are removed. Every miss, including an exception, continues to the
	 * database lookup.
	 */
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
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
		return getFromDb(key);
	}

	/**
	 * A fresh row is delivered through Complete and copied back into memory. An expired row is
	 * deleted and counts as a miss.
	 */
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(this.config,
					obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The superclass call refills only memory, so the row is not rewritten to the
				// database.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps both levels in step: memory first, then the database.
	 */
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = getClass().getName();
		// Response must be a String, or the cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// While myExpired is set, the row is updated rather than put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	private Handler _hd = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) { // 接收HTTP任务处理事件
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * Maps the event code in arg1 to Start, Progress, Complete or Error; other codes are ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		}
	}

}
