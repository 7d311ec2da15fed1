/*
 * Runs the create-user request on a background http task and caches its response in memory and in
 * a database. execute starts the task, whose event messages reach _hd and are turned into the
 * inherited callbacks; _hd also receives the delayed retry messages that Error schedules. getCache
 * checks memory, then the database, and refills memory from a fresh row, while saveToCache writes
 * both tiers.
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
import com.norvavel.ule.api.service.YYLCreateUserService;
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

public class AsyncYYLCreateUserService extends YYLCreateUserService {

	private static final String TAG = "AsyncYYLCreateUserService";

	public AsyncYYLCreateUserService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String uuid, String device_id,
			String device_type, String mobile) {
		super(Server, app, user, device, clm_id, market_id, base_info, uuid, device_id, device_type, mobile);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Looks up the setting under this class's full name; an IOException while reading is
		// printed and the fallback applies when the key is missing.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// If the task cannot be built, the httptaskException is printed and no event reaches
			// the callbacks.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// With _count at 1 the first error schedules a retry and drops it to 0, and the next error
		// reports Failure unless _count is reset elsewhere; no Failure is sent while myExpired is
		// set.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's thread after _delay; the message hands the retry to _hd,
					// and cancelling afterwards ends that Timer's thread.
					Message msg = _hd.obtainMessage(TASK_RETY_MSG);
					_hd.sendMessage(msg);
					timer.cancel();
				}
			}, _delay);
		} else {
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// The entry map is keyed by an expiry string and only its first key counts; an
				// empty map throws from next() and the catch sends the lookup to the database.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						// The stale memory entry is removed first so later lookups skip it.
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
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calls the parent so only memory is refilled; this class's saveToCache would also
				// rewrite the database row.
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
		// data.Response must be a String or the cast throws; the row is stored under the key
		// field, not the method's parameter.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired selects updating the stored row rather than putting a new one.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}
	
	/**
	 * Bound to the Looper of the thread that builds the service, so retries and task events all
	 * run on that thread.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: delayed retry of the request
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
		// arg1 picks the callback; other codes are ignored.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			this.Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			this.Progress(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			this.Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			this.Complete(result);
			break;
		default:
			break;
		}
	}
}
