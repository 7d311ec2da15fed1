/*
 * Runs the parent service's request asynchronously on Android with retry and a
 * memory-plus-database cache. execute starts a runablehttptask4ule that posts events to the
 * Handler _hd, and OnHttpTaskEvent dispatches them to Start, Progress, Complete or Error. Error
 * uses the inherited _count to schedule delayed retries through _hd, which call getData, and
 * reports Failure once none remain. getCache tries memory, then the database; saveToCache writes
 * to both, keyed by the inherited key.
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
import com.norvavel.ule.api.service.ShoppingGetIndexKeyService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingGetIndexKeyService extends ShoppingGetIndexKeyService {

	private static final String TAG = "AsyncShoppingGetIndexKeyService";

	public AsyncShoppingGetIndexKeyService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String channel) {
		super(Server, app, user, device, clm_id, market_id, base_info, channel);
	}

	/**
	 * If the task constructor throws httptaskException it is only printed, so no task runs for
	 * this call.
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
	 * While _retryAble is true and _count is positive one retry is spent per error: _count 2 means
	 * two retries, then the third error reaches Failure.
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
						// Going through _hd moves getData onto the Handler's thread, and the
						// finally block cancels this one-shot Timer so its thread ends.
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
			// Here the listener gets Failure whenever retries are used up, whatever myExpired
			// holds.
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
				// Only the first key of the memory entry, an expiry string, is read.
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
		// The database is the fallback when memory has no entry or a null result, or when reading
		// it threw.
		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		// get database cached data if data in memory is invalid or not exists
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (null != obj) {
			// convert object type
			httptaskresult tempResult = new httptaskresult(config, obj.data);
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
				// The parent's saveToCache is used so this database hit fills memory without
				// rewriting its own row.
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
		// Response must be a String, or this cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// With myExpired set the existing row is updated; otherwise a new one is put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * The no-argument Handler takes the Looper of the thread constructing this service, so that
	 * thread must have one.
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
	 * arg1 picks the callback for the httptaskresult in obj; other codes are ignored, and
	 * EVENT_ERROR returns to Error's retry logic.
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
