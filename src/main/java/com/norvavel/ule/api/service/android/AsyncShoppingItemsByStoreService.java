/*
 * Runs the store item-list request asynchronously on Android, checking a memory cache and then a
 * database cache before data is fetched. The HTTP task posts its events to the _hd handler, which
 * dispatches them to Start, Progress, Error or Complete on the handler's thread. Error schedules
 * retries through a timer that posts back to that same handler. Results passed to saveToCache go
 * to both memory and the database, while a database hit only refills memory. The cache string and
 * key layout come from a CacheConfig registered under this class name; without one, the inherited
 * key building is used.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingItemsByStoreService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 获取商店商品列表服务的异步实现，结果通过Handler回调，并缓存到内存和数据库
 * </p>
 * 
 */
public class AsyncShoppingItemsByStoreService extends
		ShoppingItemsByStoreService {

	private static final String TAG = "AsyncShoppingItemsByStoreService";  
	
	/**
	 * Looked up by runtime class name in each constructor; null means nothing is registered, which
	 * sends getCacheConfig to the parent's version.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingItemsByStoreService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String store_id, String promotionId,
			String brandId, int sort, int start, int end) {
		super(Server, app, user, device, clm_id, market_id, base_info, store_id,
				promotionId, brandId, sort, start, end);		
		// Assigned after super(...) returns, so this value replaces whatever the parent
		// constructor left in cache; "0#-1#0" is the fallback when no config is registered.
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass()
				.getName());
		if (cacheConfig == null) {
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}
	
	/**
	 * Same as the first constructor, with show_type also passed to the parent.
	 */
	public AsyncShoppingItemsByStoreService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String store_id, String promotionId,
			String brandId, int sort, int start, int end, String show_type) {
		super(Server, app, user, device, clm_id, market_id, base_info, store_id,
				promotionId, brandId, sort, start, end, show_type);		
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass()
				.getName());
		if (cacheConfig == null) {
			cache = "0#-1#0";
		} else {
			cache = cacheConfig.cfg;
		}
	}
	
	@Override
	protected void setCacheByProperties() {
		// If loading throws IOException, the Properties stays empty, so getProperty returns the
		// "0#-1#0" default for this class name.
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
		UleLog.debug(TAG, "setCacheByProperties cache: " + cache);
	}
	
	@Override
	protected void getCacheConfig() {
		// Builds the key from the URL plus "name#value$" for each configured param that matches a
		// public field (getFields sees only public fields, inherited ones included). For example,
		// params [store_id, sort] with store_id "12" and sort 3 give "URL&store_id#12$sort#3$".
		// Params with no matching field add nothing, a null value appends "null", and the order
		// follows the params list.
		if (cacheConfig != null) {
			Field[] fields = this.getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							buffer.append(fields[j].getName()).append("#")
									.append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Only the first field with this name is used.
						break;
					}
				}
			}
			key = config.URL + "&" + buffer.toString();
		} else {
			super.getCacheConfig();
		}
	}

	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			// The task reports through _hd, so every callback runs on the handler's thread. If
			// construction fails, the exception is only logged and no callback fires.
			task = new runablehttptask4ule(this.getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error while retrying is enabled uses up one from _count. With _count 2, the third
		// consecutive error is the one that reaches the listener.
		if (_retryAble && _count > 0) {
			_count--;
			// A new Timer is made for each retry, and its task cancels it so the timer thread ends
			// after one run. It posts TASK_RETY_MSG instead of calling getData, so the retry runs
			// on the handler's thread after _delay ms.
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
	 * The memory entry is a map keyed by its expiry string, and only its first key is read. A
	 * miss, a null result or any exception falls through to the database. An expired memory entry
	 * is removed before the database is tried.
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
	 * Rebuilds a result from the stored row and its metadata. A fresh row is delivered through
	 * Complete and copied to memory with super.saveToCache, so the row is not written back to the
	 * database. An expired row is deleted and false is returned, as for a miss.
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
		// Memory is written first, then the database.
		super.saveToCache(expired, data);
		saveToDb(expired, data);
		
	}
	
	private void saveToDb(long expired, httptaskresult data) {		
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name =  this.getClass().getName();
		// The cast requires a String response body; the row is stored under the key field built by
		// getCacheConfig.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// myExpired means stale data for this key already exists, so update is called instead of
		// put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		} 
	}

	// 2046: retry request, 100: http task event
	private Handler _hd = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that constructs this service,
		// so construction needs a thread with a Looper. Both retries and task events arrive here,
		// and other message codes are ignored.
		@Override
		public void handleMessage(Message message) {

			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					// Re-runs the whole request flow; any exception is only logged.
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
		// arg1 selects the event kind and obj carries the result; unknown kinds are ignored.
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
