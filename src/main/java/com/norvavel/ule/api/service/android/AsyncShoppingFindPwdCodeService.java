/*
 * Serves the base service's request either from cache or through an asynchronous HTTP task.
 * Lookups check memory first; when that entry is absent or stale, they check the database, and a
 * fresh database row is promoted back into memory. Every task event and every delayed retry is
 * delivered to _hd, so Complete, Error, Progress, Start and the repeated getData all run on the
 * thread that created the service.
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
import com.norvavel.ule.api.service.ShoppingFindPwdCodeService;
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

public class AsyncShoppingFindPwdCodeService extends
		ShoppingFindPwdCodeService {

	@SuppressWarnings("unused")
	private static final String TAG = "AsyncShoppingFindPwdCodeService";

	public AsyncShoppingFindPwdCodeService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String mobile_number) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				mobile_number);
	}

	/**
	 * The bundled properties entry named after this class supplies the cache setting; the default
	 * "0#-1#0" applies when the entry is absent or loading fails with an IOException.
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
	 * The runnable task reports through GetHttpTaskHandler; a creation or start failure is only
	 * printed.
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
	 * With _count at 1, the first error schedules one retry and a second error reports Failure,
	 * provided a listener exists and myExpired is false.
	 */
	@Override
	public void Error(httptaskresult result) {

		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer fires once and then cancels itself so its thread can finish.
					timer.cancel();
					try {
						// The retry goes through the handler so that getData runs on the handler's
						// thread.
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
	 * Stale memory entries are removed before the database is consulted; any exception here is
	 * printed and the database path is still tried.
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// The map holds a single entry whose key is the expiry string.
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
	 * A fresh row is delivered through Complete and also copied into memory; a stale row is
	 * deleted and false returned.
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
			// The base saveToCache is used so the row is not written back to the database.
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

	/**
	 * Response is cast to String, and the row takes the key field. Depending on myExpired, the
	 * existing row is updated or a new one is put.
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
	 * Uses the Looper of the thread that constructs the service, since none is given.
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
	 * Only the four known arg1 events are handled; others are ignored.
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
