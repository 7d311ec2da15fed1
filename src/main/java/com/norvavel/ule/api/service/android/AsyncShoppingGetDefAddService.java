/*
 * Makes the parent service run asynchronously on Android, retrying on error and caching replies.
 * execute launches a runablehttptask4ule that sends events to the Handler _hd, where
 * OnHttpTaskEvent maps them to Start, Progress, Complete or Error. Error spends one of the
 * inherited _count retries by scheduling a delayed message that makes _hd call getData, or reports
 * Failure once retries run out. getCache serves from memory, then from the database, and
 * saveToCache stores into both under the inherited key, with myExpired deciding update versus
 * insert.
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
import com.norvavel.ule.api.service.ShoppingGetDefAddService;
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

public class AsyncShoppingGetDefAddService extends ShoppingGetDefAddService {

	private static final String TAG = "AsyncShoppingGetDefAddService";

	public AsyncShoppingGetDefAddService(String Server,
			 AppInfo app, UserInfo user, DeviceInfo device, 
			 String clm_id, String market_id, String base_info,
			 String user_id) {
		super(Server, app, user, device, clm_id, market_id,
				base_info, user_id);
	}

	/**
	 * The cache setting comes from the uleapi.properties classpath resource, under this class's
	 * fully qualified name.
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
		// With no matching entry, or after a failed load left p empty, cache gets the fixed
		// default.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}

	/**
	 * A httptaskException while creating the task is printed and swallowed, and the task does not
	 * start.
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
	 * Retries need _retryAble and a positive _count; starting at 3, three errors trigger retries
	 * and the fourth goes to the listener.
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
						// Sending through _hd runs getData on the Handler's thread rather than the
						// Timer's, and the finally block cancels the Timer so its thread stops
						// after this one run.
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
			// The listener is not told of the failure while myExpired is set.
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
				// The memory entry holds the expiry string as its first key, and only that key is
				// looked at.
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
		// No memory entry, a null result or an exception each lead to the database lookup.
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
				// Using the parent's saveToCache keeps this copy in memory only, so the database
				// row just read is not stored again.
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
		// Response has to be a String here, or ClassCastException is thrown.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// myExpired makes this an update of the stored row instead of a new put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * As a field initializer this Handler is created on the constructing thread and bound to its
	 * Looper, so that thread must have one.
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
	 * The httptaskresult in obj goes to the callback picked by arg1; unmatched codes do nothing,
	 * and EVENT_ERROR loops back into Error for retry.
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
