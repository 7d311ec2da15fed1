/*
 * Runs the COD pay request on a background HTTP task and keeps its results in a memory cache
 * backed by a database cache. getCache tries memory first, then the database, and calls Complete
 * on a live hit, while saveToCache writes to both stores. Task events and delayed retries come
 * back as messages on _hd, which passes them to a retry or to Start, Progress, Error or Complete.
 * The cache rule comes from UleApiForAndroidConfig when it has an entry for this class, and
 * otherwise from a default string or the properties resource.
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
import com.norvavel.ule.api.service.ShoppingCodPayService;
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

public class AsyncShoppingCodPayService extends ShoppingCodPayService {
	private static final String TAG = "AsyncShoppingCodPayService";
	/**
	 * Cache rule for this class, or null; null selects the default cache string and the inherited
	 * key building.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingCodPayService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
	                                  String clm_id, String market_id, String base_info, String user_id,
	                                  String esc_order_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, esc_order_id);
		// Looked up by getClass().getName(), so a subclass reads its own entry rather than this
		// one's.
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if (cacheConfig == null) {
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// If load throws IOException the Properties stay empty and the getProperty default below
		// is used.
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			UleLog.error("AsyncShoppingCodPayService_setCacheByProperties",e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}

	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			// getFields returns only public fields, inherited ones included, so a parameter naming
			// a non-public field adds nothing to the key.
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			// Key order follows cacheConfig.params; e.g. params [a, b] with a = 1 and b = null
			// give URL&a#1$b#null$.
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							buffer.append(fields[j].getName()).append("#")
							      .append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							UleLog.error("AsyncShoppingCodPayService_getCacheConfig",e.getMessage());
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							UleLog.error("AsyncShoppingCodPayService_getCacheConfig",e.getMessage());
						}
						break;
					}
				}
			}
			key = new StringBuilder(String.valueOf(config.URL)).append("&").append(buffer.toString()).toString();
		} else {
			super.getCacheConfig();
		}
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// Passing _hd sends every task event back through handleMessage on the Handler's
			// thread.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(),
			                                                   config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
			UleLog.error("AsyncShoppingCodPayService_execute",e.getMessage());
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// 如果需要重试
		if (_retryAble && _count > 0) {
			_count--;
			// One-shot timer: run cancels it so its thread ends, and after _delay milliseconds the
			// message moves getData onto the Handler's thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
					try {
						// 发送对象，启动重试机制
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						UleLog.error("AsyncShoppingCodPayService_Error",e.getMessage());
					}

				}
			}, _delay);
		} else {
			if (serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			// A memory entry maps one expiry string to the result, so only the first key is read.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
				 	if (this.isExpired(expired)) {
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
		// A miss, a null result or any exception above falls through to the database, so false
		// means neither store held a live result.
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
			// The stored expiry is checked as text, like the memory key; an expired row is deleted
			// and false is returned.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
			    // Uses the inherited saveToCache, not this override, so the hit refills memory
			    // without rewriting the row.
			    super.saveToCache(obj.expired,tempResult);
				return true;
			}

		}
		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = getClass().getName();
		// Response must be a String or null, or this cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// myExpired selects updating the existing row over inserting a new one.
		if (myExpired)
			DataDbCacheProvider.update(obj);
		else
			DataDbCacheProvider.put(obj);
	}

	/**
	 * Built during construction without a Looper argument, so it binds to the constructing
	 * thread's Looper, which must exist.
	 */
	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			// 重试机制和普通的消息处理
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
					UleLog.error("AsyncShoppingCodPayService_hd_handleMessage",e.getMessage());
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}

	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	// 每一个消息就是一个事件
	private void OnHttpTaskEvent(Message message) {
		// message.obj must be an httptaskresult; an arg1 outside the four events does nothing.
		httptaskresult result = ((httptaskresult) message.obj);

		switch (message.arg1) {
			// 开始
			case BseHttpTask.EVENT_START:
				Start(result);
				break;
			// 处理中
			case BseHttpTask.EVENT_PROGRESS:
				Progress(result);
				break;
			// 错误
			case BseHttpTask.EVENT_ERROR:
				Error(result);
				break;
			// 完成
			case BseHttpTask.EVENT_COMPLETE:
				Complete(result);
				break;
		}
	}
}
