/*
 * Fetches post-office data for a latitude, longitude and range asynchronously, checking a memory
 * cache and then a database cache before the network. Fresh cached results go straight to
 * Complete; network results pass through saveToCache into both caches. Task events and retry
 * requests arrive as messages on _hd, which calls getData for a retry or hands events to
 * OnHttpTaskEvent for dispatch to Start, Progress, Error or Complete.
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
import com.norvavel.ule.api.service.ShoppingGetPostOfficeService;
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

public class AsyncShoppingGetPostOfficeService extends
		ShoppingGetPostOfficeService {
	private final static String TAG = "AsyncShoppingGetPostOfficeService";

	public AsyncShoppingGetPostOfficeService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String lat, String lon, String range) {
		super(Server, app, user, device, clm_id, market_id, base_info, lat, lon, range);
	}
	
	/**
	 * 设置服务缓存参数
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
				// Looks up this class's full name in the bundled properties; "0#-1#0" is the
				// fallback when the key is missing or the file could not be loaded.
				cache = p.getProperty(getClass().getName(), "0#-1#0");
		}
	
	
	
	/**
	 * The task runs on the executor and reports through _hd; a creation failure is only printed
	 * and produces no callback.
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
	
	/**
	 * While _retryAble holds and _count is positive, one retry is scheduled and _count drops by
	 * one; e.g. _count 1 gives a single retry, then the next error reports Failure unless
	 * myExpired is set.
	 */
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			// The delayed task only posts a message, so getData runs on _hd's thread; the timer is
			// cancelled in finally so it stops even if posting fails.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						timer.cancel();
					}

				}
			}, _delay);
		} else {
			if (serviceLinstener != null&&!myExpired)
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
				// Only the first key of the stored map is read and treated as the expiry; an empty
				// map throws from next(), which is caught and leads to the database lookup.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						// The stale memory entry is dropped before the database is tried, so a
						// later call does not meet it again.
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
			// An expired row is removed and false returned; the rebuilt result is then discarded
			// unused.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The superclass method fills only the memory cache; going through this class's
				// override would also rewrite the database row just read.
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
		// Response is cast to String, so any other type throws here.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set the row is updated in place; otherwise it is inserted with put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the constructing
	 * thread, which must have one.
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
	
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	/**
	 * arg1 selects the callback; values other than the four handled ones are ignored.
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
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;

		}

	}
}
