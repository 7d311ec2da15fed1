/*
 * Checks a mobile-charge coupon asynchronously on Android, with results cached in memory and in a
 * database. getCache tries memory, then the database, and answers a hit through Complete;
 * saveToCache writes both levels. Requests run as runablehttptask4ule tasks that post events to
 * _hd. Error schedules a delayed TASK_RETY_MSG on the same handler, which runs getData again while
 * retries remain. The cache key comes from the superclass.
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
import com.norvavel.ule.api.service.MobileChargeCheckCouponService;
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

public class AsyncMobileChargeCheckCouponService extends
		MobileChargeCheckCouponService {
	private static final String TAG = "AsyncMobileChargeCheckCouponService";

	public AsyncMobileChargeCheckCouponService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String coupon_code, String mobile) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				coupon_code, mobile);
	}

	/**
	 * Takes the cache string from the /assets/uleapi.properties entry named after this class's
	 * full name. It falls back to the default when the entry is absent or loading throws an
	 * IOException.
	 */
	@Override
	protected void setCacheByProperties() {

		Properties p = new Properties();
		InputStream is;

		is = getClass().getResourceAsStream("/assets/uleapi.properties");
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

		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}

	/**
	 * If the task cannot be built, the exception is printed and no callback follows.
	 */
	protected void execute(Configitem config) {
		try {
			// 执行HTTP请求,并注册Handler处理接收

			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With _retryAble set and _count positive, one retry is used and getData is queued through _hd
	 * after _delay milliseconds. For example, _count 1 allows one retry, and the next error goes
	 * to Failure unless myExpired is set.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						Message msg = _hd
								.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The one-shot Timer is cancelled after the send; because the send's
					// exceptions are caught first, it is cancelled even if the send fails.
					timer.cancel();
				}
			}, _delay);
		} else {

			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	/**
	 * The memory entry's single key is its expiry string. An expired entry is removed. Any miss or
	 * exception falls through to the database.
	 */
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
		return getFromDb(key);
	}

	/**
	 * Rebuilds a result from the stored row. An expired row is deleted and reported as a miss; a
	 * fresh one is delivered and put back into memory.
	 */
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(this.config,
					obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The superclass call writes only to memory, so the database row is not rewritten.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes memory first, then the database, under the same expiry.
	 */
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
		// While myExpired is set, the row is updated instead of put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * TASK_RETY_MSG re-runs the request; task event messages are passed on to OnHttpTaskEvent.
	 */
	private Handler _hd = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) { // 接收HTTP任务处理事件
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * Dispatches on arg1 to Start, Progress, Complete or Error; unknown codes are ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		}
	}

}
