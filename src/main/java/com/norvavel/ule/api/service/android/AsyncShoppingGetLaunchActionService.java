/*
 * Fetches the launch action asynchronously with a memory cache backed by a database. Unlike its
 * sibling services it keeps no CacheConfig, so the cache key and settings come entirely from the
 * superclass. execute starts a runablehttptask4ule whose events return to the _hd Handler. Error
 * either re-runs getData after _delay or reports the failure to serviceLinstener.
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
import com.norvavel.ule.api.service.ShoppingGetLaunchActionService;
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

public class AsyncShoppingGetLaunchActionService extends
		ShoppingGetLaunchActionService {

	private static final String TAG = "AsyncShoppingGetLaunchActionService";

	public AsyncShoppingGetLaunchActionService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String version_no) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				version_no);
	}

	/**
	 * Task events reach this object only through _hd. If the task cannot be built, the exception
	 * is printed and no event follows.
	 */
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
		// While retries remain, each error spends one and re-runs getData after _delay through
		// _hd. With _count 1, the first error retries and the next one fails.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer time = new Timer();
			time.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cancelling in finally stops the Timer thread even if posting the message
						// throws.
						time.cancel();
					}
				}

			}, _delay);
		}// 是否需要重试
		else if (serviceLinstener != null) {
			// Here Failure does not depend on myExpired.
			serviceLinstener.Failure(result);
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// The memory entry is keyed by an expiry string; only its first key is checked.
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
		// Any miss, null result or exception in the memory lookup falls through to the database.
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
				// Refills memory only; the override in this class would also write the row back to
				// the database.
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
		// This cast requires Response to be a String.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired set the row is updated; otherwise it is inserted as new.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs this service; retries and task events run
	 * there.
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

		// arg1 chooses the callback, and any other value is ignored.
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
