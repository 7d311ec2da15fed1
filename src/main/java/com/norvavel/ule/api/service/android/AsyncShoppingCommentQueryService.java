/*
 * Runs the comment query request on a background HTTP task and caches each result both in memory
 * and in a database. When UleApiForAndroidConfig has a rule for this class, the cache key is the
 * request URL plus the listed public field values; otherwise the inherited key is used. getCache
 * reads memory, then the database, and calls Complete on a live hit, while saveToCache fills both
 * stores. HTTP events and timed retries return as messages on _hd.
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
import com.norvavel.ule.api.service.ShoppingCommentQueryService;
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

public class AsyncShoppingCommentQueryService extends ShoppingCommentQueryService {
	private static final String TAG = "AsyncShoppingCommentQueryService";
	/**
	 * Null when no rule is registered for this class name, which makes the constructor use the
	 * default cache string and getCacheConfig defer to the parent.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingCommentQueryService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
	                                        String clm_id, String market_id,String base_info,
	                                        String product_id, int start, int end) {
		super(Server, app, user, device, clm_id, market_id,base_info, product_id, start, end);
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
		InputStream is = getClass().getResourceAsStream(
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
	}

	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			// Only public fields, including inherited ones, can supply key values; unmatched
			// parameters are skipped.
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							// Each match adds name#value$, and a null value is written as the text
							// null.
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
			// E.g. params [a, b] with a = 1 and b = null give the URL followed by &a#1$b#null$.
			key = new StringBuilder(String.valueOf(config.URL)).append("&")
			                                   .append(buffer.toString()).toString();
		} else {
			super.getCacheConfig();
		}
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// The task is handed _hd so its events come back through handleMessage.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
			                                                   GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// 如果需要重试
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Cancelling inside run stops the timer thread after this single firing.
					timer.cancel();
					try {
						// 发送对象，启动重试机制
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						// Sending through _hd runs getData on the Handler's thread instead of the
						// timer thread.
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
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
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// The memory entry is read as one expiry key and its result.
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
		// Reached on a miss, a null result or an exception, so the database decides the return
		// value.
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
			// Same expiry check as the memory path; an expired row is removed and false is
			// returned.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calls the parent's saveToCache so only memory is refilled; this override would
				// also write the database again.
				super.saveToCache(obj.expired, tempResult);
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
		// Requires Response to be a String or null; anything else throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// myExpired chooses update over put for the row.
		if (myExpired)
			DataDbCacheProvider.update(obj);
		else
			DataDbCacheProvider.put(obj);
	}

	/**
	 * Bound at construction to the constructing thread's Looper, because no Looper is passed.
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
		httptaskresult result = ((httptaskresult) message.obj);

		// Dispatch on arg1; values other than the four listed events are ignored.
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
