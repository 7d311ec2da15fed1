/*
 * Android version of the multiple-item request, with the same background task, Handler routing,
 * delayed retry and two-level cache as its siblings. It also has its own cache configuration. At
 * construction it reads a per-class CacheConfig, whose cfg string becomes the cache setting, or
 * uses "0#-1#0" when none exists. When a CacheConfig exists, the cache key is built from the
 * request URL plus the values of the public fields named in its params. Lookups go memory, then
 * database, and saves go to both. Database rows are also tagged with the class name.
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
import com.norvavel.ule.api.service.ShoppingMutipleItemService;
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

public class AsyncShoppingMutipleItemService extends ShoppingMutipleItemService {

	private static final String TAG = "AsyncShoppingMutipleItemService";
	/**
	 * Per-class cache settings found in UleApiForAndroidConfig.cacheConfigs. When it is null, both
	 * the cache string and the cache key fall back to the defaults.
	 */
	CacheConfig cacheConfig;

	/**
	 * The lookup uses the runtime class's full name, so a subclass would need its own entry.
	 */
	public AsyncShoppingMutipleItemService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String list_ids, int start,
			int end) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				list_ids, start, end);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass()
				.getName());
		if (cacheConfig == null) {
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}

	/**
	 * Reads the class-path properties file and overwrites cache with the entry for this class
	 * name, or "0#-1#0" if there is none. The resulting value is logged.
	 */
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
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: " + cache);
	}

	/**
	 * For each name in params, finds the public field with that name, including inherited public
	 * fields, and appends "name#value$". A name with no matching public field is skipped without
	 * notice. A field that cannot be read is printed and left out. For example, if params list
	 * start and end, and those public fields hold 0 and 9, the key becomes URL +
	 * "&start#0$end#9$". Param order decides key order, so two configs listing the same names in a
	 * different order produce different keys.
	 */
	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			Field[] fields = this.getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							buffer.append(fields[j].getName())
									.append("#")
									.append(fields[j].get(this))
									.append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first field with the matching name, so each param
						// contributes at most once.
						break;
					}
				}
			}
			key = new StringBuilder().append(config.URL).append("&")
					.append(buffer.toString()).toString();
		} else {
			super.getCacheConfig();
		}
	}

	/**
	 * The task reports back through GetHttpTaskHandler. An httptaskException is only printed, and
	 * no listener callback follows.
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retry budget logic: with _retryAble set and _count above zero, one attempt is spent and a
	 * retry is scheduled after _delay milliseconds. Otherwise Failure reaches the listener unless
	 * myExpired is true. With _count at 3, errors one to three retry and the fourth is reported.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			// 延时执行
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Cancelling first still lets this already running task finish sending its
					// message, and it also stops the Timer's thread if sending throws.
					timer.cancel();
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} , _delay);
		} else if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * The inner map is expected to hold a single result keyed by its expiry string, so only its
	 * first key is checked. An expired memory entry is removed and the database is tried. A miss,
	 * a null result or any exception also falls back to the database. A true return means Complete
	 * has already delivered cached data.
	 */
	@Override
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
					}
					UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getFromDb(key);
	}

	/**
	 * Restores a result from a database row. Expired rows are deleted and false is returned. Fresh
	 * rows are delivered and copied into memory.
	 */
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Goes to the base save directly, which refills memory without writing the same row
			// back to the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}

	/**
	 * Saves to memory through the base class first, then to the database with the same expiry.
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Tags the row with the runtime class name alongside the key.
		obj.name = this.getClass().getName();
		// Response must be a String or null; any other type throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is true, the existing row is updated; otherwise a new row is added.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Uses the Looper of the constructing thread. Retry messages call getData, task-event messages
	 * go to OnHttpTaskEvent, and anything else is ignored.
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

	/**
	 * Every task built in execute receives this Handler, so its events come back here.
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * The event type is read from arg1 and the result from obj; unknown event types are ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		}
	}
}
