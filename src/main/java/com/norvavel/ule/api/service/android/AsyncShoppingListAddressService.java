/*
 * Runs the address-list request asynchronously on Android, caching results in memory and in the
 * database. Reads try the memory entry first and then the database row, and any fresh hit is
 * delivered through Complete. saveToCache writes both tiers. Task events and timed retries are
 * posted to one Handler, so every callback runs on its thread. There is no CacheConfig lookup
 * here, and building the key is left to the inherited getCacheConfig.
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
import com.norvavel.ule.api.service.ShoppingListAddressService;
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

/**
 * 地址列表服务的异步实现，结果通过Handler回调，并缓存到内存和数据库
 * 
 */
public class AsyncShoppingListAddressService extends ShoppingListAddressService {

	private static final String TAG = "AsyncShoppingListAddressService";
	
	/**
	 * Only forwards to the parent; cache is set by the parent or by setCacheByProperties, not
	 * here.
	 */
	public AsyncShoppingListAddressService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id);
	}
	
	@Override
	protected void setCacheByProperties() {
		// If no entry exists for this class name, or loading fails with IOException, cache becomes
		// "0#-1#0".
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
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
		cache =  p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			// Task events go to _hd. A construction failure is only logged.
			task = new runablehttptask4ule(this.getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// With _count 1, the first error schedules one retry and the next error calls Failure,
		// unless myExpired marks stale data that is already there.
		if (_retryAble && _count > 0) {
			_count--;
			// Each retry gets its own Timer, cancelled when it fires; posting to _hd keeps getData
			// on the handler's thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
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
			// if myExpired is true, it's means that it has data but expired, we only need update
			// cache and do not invoke failure callback
			if (null != serviceLinstener && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}
	
	/**
	 * Only the first key of the memory map is read, as the expiry string. An expired entry is
	 * dropped and the database is checked, as it is on a miss or any exception.
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);			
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
	 * A fresh row is delivered and copied to memory only, through super.saveToCache; an expired
	 * row is deleted and false is returned.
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
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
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
		// Needs a String response body; the row is stored under the key field from getCacheConfig.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// Stale data for this key already exists when myExpired is set, so update is used instead
		// of put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		} 
	}

	// 2046: retry request, 100: http task event
	private Handler _hd = new Handler() {
		// Bound to the constructing thread's Looper; it handles retry messages and HTTP task
		// events only.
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
		// Dispatches on arg1; unknown event kinds are ignored.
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
