/*
 * Puts the base service's query behind an in-memory cache backed by a database cache, and
 * otherwise runs it as an asynchronous HTTP task. Results, retries and progress reach the service
 * as messages handled by _hd, which calls Complete, Error, Progress or Start on that handler's
 * thread. Saving a result writes memory and then the database, and a database hit is copied back
 * into memory.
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
import com.norvavel.ule.api.service.ShoppingFavoriteQueryService;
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

public class AsyncShoppingFavoriteQueryService extends
		ShoppingFavoriteQueryService {

	@SuppressWarnings("unused")
	private static final String TAG = "AsyncShoppingFavoriteQueryService";

	public AsyncShoppingFavoriteQueryService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String session_id, int start,
			int end) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				session_id, start, end);
	}

	/**
	 * Each subclass is configured by its own class name in the bundled properties resource; a
	 * missing entry or a printed IOException leaves "0#-1#0".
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
	}

	/**
	 * The task is given _hd so its events come back as messages; an httptaskException is printed
	 * and otherwise swallowed.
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
	 * While _retryAble holds and _count is above 0, one retry is scheduled after _delay
	 * milliseconds and _count drops by one. Once the retries are spent, the listener gets Failure,
	 * but only if it is set and myExpired is false.
	 */
	@Override
	public void Error(httptaskresult result) {

		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer is used once, so it is cancelled to release its thread.
					timer.cancel();

					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (serviceLinstener != null && !myExpired)
				this.serviceLinstener.Failure(result);
		}

	}

	/**
	 * Returns true only when a non-expired memory or database entry was delivered through
	 * Complete.
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// The single key is the expiry value that isExpired checks.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);// 如果缓存过期 从数据缓存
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
	 * Rebuilds a result from the stored row's fields before checking expiry; an expired row is
	 * removed and false returned.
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
				return false;// 如果缓存过期
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Only the memory level is refilled here, because the row already exists in the
			// database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}

	/**
	 * Memory is written before the database.
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	/**
	 * The row is stored under the key field. When myExpired is set the row is updated in place;
	 * otherwise it is put as new.
	 */
	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		if (myExpired) {
			DataDbCacheProvider.update(obj);// 实现缓存覆盖
		} else {
			DataDbCacheProvider.put(obj);// 实现缓存覆盖
		}
	}

	/**
	 * Bound to the constructing thread's Looper because no Looper is passed.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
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
	 * Unrecognised arg1 values fall through silently.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		default:
			break;
		}
	}
}
