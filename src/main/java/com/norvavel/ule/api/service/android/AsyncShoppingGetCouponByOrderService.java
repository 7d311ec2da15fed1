/*
 * Runs the parent service's request asynchronously on Android, with retries and a two-level cache.
 * execute starts a runablehttptask4ule that reports back through the Handler _hd, and
 * OnHttpTaskEvent turns each event into Start, Progress, Complete or Error on the Handler's
 * thread. Error either schedules a delayed retry that posts back to _hd and reruns getData, or
 * hands the result to the listener. getCache looks in memory before the local database, and
 * saveToCache writes to both layers, sharing the inherited key, config and myExpired.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetCouponByOrderService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingGetCouponByOrderService extends
		ShoppingGetCouponByOrderService {

	private static final String TAG = "AsyncShoppingGetCouponByOrderService";

	public AsyncShoppingGetCouponByOrderService(String Server,
			AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, String order_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				order_id);
	}

	/**
	 * Reads the cache setting from the uleapi.properties classpath resource, using this class's
	 * full name as the property key.
	 */
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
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
		// If the entry is absent, or an IOException left p empty, the fixed default string is
		// stored instead.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}

	/**
	 * A httptaskException from building the task is printed and not rethrown, so the task is never
	 * started.
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task = new runablehttptask4ule(
					getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retries while _retryAble holds and _count is positive: with _count at 2, the first two
	 * errors each schedule a retry and the third goes to the listener.
	 */
	@Override
	public void Error(httptaskresult result) {
		if ((_retryAble) && (_count > 0)) {
			_count--;
			final Timer timer = new Timer();
			TimerTask retryTask = new TimerTask() {

				@Override
				public void run() {
					try {
						// 2046: retry request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						// Posting to _hd moves the retry from the Timer's thread onto the
						// Handler's thread, and the finally block cancels this one-shot Timer so
						// its thread ends.
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						timer.cancel();
					}
				}
			};
			timer.schedule(retryTask, _delay);
		} else if (serviceLinstener != null) {
			// While myExpired is set the failure is withheld from the listener.
			if (!myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (null != temp) {

				Set<String> keys = temp.keySet();
				// The memory entry maps an expiry string to its result, and only its first key is
				// read.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);

				if (null != tempResult) {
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
		// A missing entry, a null result or an exception all fall back to the database.
		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		// get database cached data if data in memory is invalid or not exists
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (null != obj) {
			// convert object type
			httptaskresult tempResult = new httptaskresult(
					config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;

			if (isExpired(String.valueOf(obj.expired))) {
				// delete invalid cache data
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				// save database cached data to memory
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calls the parent's saveToCache, not the override, so the row just read is copied
				// into memory without being written back to the database.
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
		// Response must be a String, or this cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// myExpired chooses updating the existing row over inserting a new one.
		if (myExpired) {
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this service, so
	 * that thread must have one.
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

	/**
	 * obj carries the httptaskresult and arg1 picks its callback; unknown codes are ignored, and
	 * EVENT_ERROR leads back into Error's retry logic.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		// 2: start, 3: progress, 4: error, 5: complete
		switch (message.arg1) {
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		default:
			break;
		}
	}
}
