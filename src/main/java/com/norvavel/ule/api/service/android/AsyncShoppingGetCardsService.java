/*
 * Adds asynchronous execution, delayed retries and a two-level cache, in memory and in a database,
 * to the cards request service it extends. execute() starts an HTTP task that sends its events to
 * the Handler _hd, which calls Start, Progress, Error or Complete. Error() posts a retry to the
 * same Handler after a delay until _count runs out, then reports Failure. getCache() checks memory
 * before the database, and saveToCache() writes to both.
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
import com.norvavel.ule.api.service.ShoppingGetCardsService;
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

public class AsyncShoppingGetCardsService extends ShoppingGetCardsService {

	private static final String TAG = "AsyncShoppingGetCardsService";
	
	public AsyncShoppingGetCardsService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info, String user_id, String card_type) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, card_type);
	}
	
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// Loads /assets/uleapi.properties from the class path; an IOException is printed and p
		// stays empty.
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
		// The value stored under this class's full name becomes cache, or "0#-1#0" when no entry
		// exists.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config) {
		try {
			// Giving the task this Handler makes its events run on the Handler's thread; a
			// construction or start failure is printed and nothing else happens.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// _count limits the retries: with _count at 2 the first two errors retry and the third is
		// reported.
		if (_retryAble && _count > 0) {
			_count --;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The Timer cancels itself after firing, and the message makes getData() run
					// on the Handler's thread.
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
			// Failure goes out only when a listener exists and myExpired is false.
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			// A memory entry is a map from an expiry string to its result; only the first key is
			// examined.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is evicted, then the database is tried.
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
		// Covers a missing entry, a null result and any exception during the memory lookup.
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
			// An expired row is removed and false is returned, so nothing completes from the
			// cache.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The superclass call refreshes memory alone, so the row just read is not written back
			// to the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		// Memory is saved before the database, and both get the same expiry.
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response must be a String for this cast, else ClassCastException; the row is keyed by
		// the key field.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired decides between updating the stored row and putting a new one.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}
	

	
	/**
	 * Bound through the no-argument constructor to the constructing thread's Looper, which must
	 * exist.
	 */
	private Handler _hd = new Handler(){
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// A retry runs getData() again; task events are dispatched, and other messages are
			// ignored.
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
					OnHttpTaskEvent(message);
				}
			}
		}
	};
	
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	
	private void OnHttpTaskEvent(Message message){
		httptaskresult	result  = (httptaskresult)message.obj;
		// arg1 picks the callback, and obj is the result it receives.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:{
			Start(result);
			break;
		}
		case BseHttpTask.EVENT_PROGRESS:{
			Progress(result);
			break;
		}
		case BseHttpTask.EVENT_ERROR:{
			Error(result);
			break;
		}
		case BseHttpTask.EVENT_COMPLETE:{
			Complete(result);
			break;
		}

		default:
			break;
		}
		
	}
	

}
