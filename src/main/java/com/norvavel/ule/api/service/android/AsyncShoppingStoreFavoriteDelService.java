/*
 * Runs the parent service's HTTP request through a task built with the inherited executor, and
 * keeps responses in a memory cache backed by a database cache. execute gives the task the Handler
 * _hd, whose messages are routed to Start, Progress, Error or Complete. Errors are retried by
 * posting a retry message to that same handler after a delay until the inherited counter runs out.
 * getCache tries memory, then the database, copying a database hit back into memory, and
 * saveToCache writes both layers.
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
import com.norvavel.ule.api.service.ShoppingStoreFavoriteDelService;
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

public class AsyncShoppingStoreFavoriteDelService extends
		ShoppingStoreFavoriteDelService {
	private static final String TAG = "AsyncShoppingStoreFavoriteDelService";

	public AsyncShoppingStoreFavoriteDelService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String session_id, String store_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				session_id, store_id);
	}

	/**
	 * The task reports back through _hd, so its events are handled on the handler's thread, not
	 * the task's. If building the task throws, the exception is only printed and this method tells
	 * the listener nothing.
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
	 * Each error uses one retry while _retryAble holds and _count is positive. For example, with
	 * _count at 2 the first two errors schedule retries (2 to 1, 1 to 0), and the third reaches
	 * Failure.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			// retry the request after the configured delay
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try {
						// Posting to _hd instead of calling getData here moves the retry off the
						// Timer thread onto the handler's thread.
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (serviceLinstener != null)
				serviceLinstener.Failure(result);
		}
	}

	/**
	 * Returns true only after a cached result was delivered through Complete. A missing entry, an
	 * expired entry or any exception falls through to the database lookup.
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				// The memory entry maps an expiry string to the result, and only its first key is
				// read.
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
			// super.saveToCache refills only the memory layer. This class's own saveToCache would
			// write the same row back to the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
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
		// The cast needs Response to be a String; any other type throws ClassCastException here.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * service, so every callback below runs there.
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
				return;
			}

			if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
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
