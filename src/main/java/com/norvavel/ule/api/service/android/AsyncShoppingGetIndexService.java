/*
 * Fetches the shopping index asynchronously and caches results at two levels. getCache looks first
 * in an in-memory map and then in a database, and hands any hit to Complete; saveToCache writes
 * fresh results to both levels. execute starts a runablehttptask4ule that posts its events back to
 * the _hd Handler, which routes them through OnHttpTaskEvent. Error schedules retries by posting
 * TASK_RETY_MSG to that same Handler, which calls getData again.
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
import com.norvavel.ule.api.service.ShoppingGetIndexService;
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

public class AsyncShoppingGetIndexService extends
		ShoppingGetIndexService {
	private static final String TAG = "AsyncShoppingGetIndexService";
	/**
	 * Cache settings registered under this class's fully qualified name, or null when none are
	 * registered; in that case getCacheConfig defers to the superclass.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingGetIndexService(String Server, AppInfo app,
			UserInfo user, String section_key, DeviceInfo device,
			String clm_id, String market_id, String base_info) {
		super(Server, app, user, section_key, device, clm_id, market_id, base_info);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass()
				.getName());
		if (cacheConfig == null) {
			// Fallback cache descriptor used when no CacheConfig is registered for this class.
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
		// The property key is this class's fully qualified name. If the key is missing, or the
		// load failed and left p empty, the constructor's fallback string is used. The result
		// overwrites whatever the constructor stored in cache.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: " + cache);
	}

	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			// Appends name#value$ for each configured parameter that matches a public field of
			// this class, in params order; a parameter with no such field adds nothing. Example:
			// params [a, b] with a public field a holding 5 and no field b give URL&a#5$, and
			// empty params give URL&.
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
						// Stops at the first field with that name, so each parameter contributes
						// at most once.
						break;
					}
				}
			}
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
		// Each error uses one remaining retry, so with _count at 2 the third error goes to the
		// listener. The one-shot Timer cancels itself and posts TASK_RETY_MSG, so getData runs on
		// the Handler's thread rather than the Timer thread.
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
		else if (_getIndexServiceLinstener != null) {
			// While myExpired is set, no failure is reported.
			if (!myExpired) {
				_getIndexServiceLinstener.Failure(result);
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
				// The memory entry maps an expiry string to the result; only the first key is
				// examined.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// 如果过期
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
		// Reached when memory holds no usable entry or the lookup threw; the database is then the
		// only source.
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
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Refills only the memory cache. Calling the superclass method skips this class's
				// override, which would write the row back to the database.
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
		// Response must hold a String, or this cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set the existing row is updated; otherwise a new row is inserted.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Created during construction, so it is bound to the Looper of the constructing thread; both
	 * retry requests and task events arrive here.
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
		// arg1 selects the callback; any other value is ignored.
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
