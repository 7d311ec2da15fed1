/*
 * Adds asynchronous execution, retry and caching to the parent service on Android. execute starts
 * a runablehttptask4ule whose events arrive at the Handler _hd, and OnHttpTaskEvent forwards them
 * to Start, Progress, Complete or Error on that Handler's thread. On error, a Timer either posts a
 * retry message that makes _hd call getData again, or the listener is told of the failure. Lookups
 * try the in-memory cache, then the database, and saves go to both, all keyed by the inherited key
 * and steered by myExpired.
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
import com.norvavel.ule.api.service.ShoppingGetCouponInfoService;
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

public class AsyncShoppingGetCouponInfoService extends
		ShoppingGetCouponInfoService {

	private static final String TAG = "AsyncShoppingGetCouponInfoService";

	public AsyncShoppingGetCouponInfoService(String Server,
			AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id,
			String item_id, String store_id, String status, String order_id) {
		super(Server, app, user, device, clm_id,
				market_id, base_info, user_id,
				item_id, store_id, status, order_id);
	}

	/**
	 * Loads uleapi.properties from the classpath and looks up this class's fully qualified name to
	 * get its cache setting.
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
		// The default string applies when no entry matches or when loading failed and p stayed
		// empty.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}

	/**
	 * If constructing the task throws httptaskException, the error is only printed and nothing is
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
	 * Each call while _retryAble is true and _count is above zero costs one retry; for example
	 * _count 1 gives one retry, then the next error reaches Failure.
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
						// The Timer only posts a message; getData itself runs on the Handler's
						// thread, and cancelling in finally stops this single-use Timer's thread.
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
			// No Failure is reported while myExpired is true.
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
				// Only the first key of the memory entry, its expiry string, is used to find the
				// cached result.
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
		// Reached when memory has no entry or a null result, or when reading it threw, so the
		// database is tried next.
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
				// The parent's saveToCache fills memory only, which keeps this database hit from
				// being saved back as a new row.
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
		// This cast throws ClassCastException unless Response holds a String.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// An existing row is updated when myExpired is set; otherwise put adds a new one.
		if (myExpired) {
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Built during construction with the no-argument Handler, so it uses the constructing thread's
	 * Looper, and that thread needs one.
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
	 * arg1 selects which callback gets the httptaskresult in obj; other codes fall through, and
	 * EVENT_ERROR re-enters Error and its retry path.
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
