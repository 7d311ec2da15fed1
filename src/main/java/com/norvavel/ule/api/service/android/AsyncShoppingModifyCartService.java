/*
 * Android version of the cart-item change request. Requests run as background tasks whose events
 * are routed through a single Handler, errors trigger delayed retries, and a database cache backs
 * the in-memory cache. Reads go memory, then database, then report a miss, and a fresh database
 * hit is copied into memory. Writes go to memory and then the database. Task events and retry
 * messages are handled on the thread that built the service, which needs a Looper because the
 * Handler is created as a field initializer.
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
import com.norvavel.ule.api.service.ShoppingModifyCartService;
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

public class AsyncShoppingModifyCartService extends ShoppingModifyCartService {

	private static final String TAG = "AsyncShoppingModifyCartService";

	public AsyncShoppingModifyCartService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id, String item_id,
			String item_count, String session_id, String user_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, list_id,
				item_id, item_count, session_id, user_id);
	}

	/**
	 * Reads the class-path resource and keys the lookup by the runtime class's full name. When no
	 * entry exists, "0#-1#0" is used as the cache setting.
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
	 * The task reports through GetHttpTaskHandler. If building or starting it throws
	 * httptaskException, the exception is printed and nothing is reported to the listener.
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
	 * While retries are enabled and _count is above zero, each error consumes one attempt and
	 * schedules a retry after _delay milliseconds. Once attempts run out, Failure is sent only
	 * when a listener exists and myExpired is false. With _count at 1, one retry happens and the
	 * next error is reported.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			// 延时执行
			final Timer timer = new Timer();
			// The retry is posted to _hd so that getData runs on the Handler's thread rather than
			// the Timer's thread.
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cancelling in finally stops this one-shot Timer's thread even when
						// sending the message throws.
						timer.cancel();
					}
				}
			} , _delay);
		} else if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * Only the first entry of the inner map is examined, and its key is the expiry string passed
	 * to isExpired. A stale memory entry is evicted before the database is consulted. A memory
	 * miss, a null result or an exception also goes to the database. A true result means Complete
	 * has already been called with cached data.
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
	 * Turns a stored row back into a result. If the row has expired, it is deleted and false is
	 * returned. Otherwise the result goes to Complete and is put back into memory.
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
			// Uses the base-class save so only memory is refilled; this class's override would
			// also write the same row to the database again.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}

	/**
	 * Keeps both cache levels in step: memory through the base class, then the database row.
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The response is cast to String, so a non-String Response throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired selects update of an existing row over insertion of a new one under key.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Bound to the constructing thread's Looper. TASK_RETY_MSG triggers another getData,
	 * MSG_HTTPTASK_EVENT is unpacked by OnHttpTaskEvent, and other codes are ignored.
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
	 * execute hands this Handler to every task it starts, so all task events return here.
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * Maps the event code in arg1 to the matching callback, passing the result carried in obj.
	 * Unknown codes produce no callback.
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
