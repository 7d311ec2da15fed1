/*
 * Runs the inherited request on Android through a runablehttptask4ule and keeps its results in
 * memory and in the database. getCache serves an unexpired memory entry and otherwise falls back
 * to the database row, refilling memory from it, while saveToCache writes both layers. Task events
 * come back on _hd and are routed to Start, Progress, Error or Complete. Error can loop back
 * through _hd into getData until the inherited retry count runs out.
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
import com.norvavel.ule.api.service.ShoppingListingIndexGetService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 列表页
 */

public class AsyncShoppingListingIndexGetService extends
		ShoppingListingIndexGetService {

	private static final String TAG = "AsyncShoppingListingIndexGetService";
	
	public AsyncShoppingListingIndexGetService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String module_keys) {
		super(Server, app, user, device, clm_id, market_id, base_info,module_keys);
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// A httptaskException here is only printed, so the listener hears nothing about this
			// request.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}	
	@Override
	public void Error(httptaskresult result) {
		// Each error while _retryAble holds and _count is positive costs one retry; at zero the
		// listener gets Failure.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer _timer = new Timer();
			_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Cancelling first does not interrupt this run, so the message is still posted
					// and the timer thread then ends.
					_timer.cancel();
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			// Failure is reported whenever a listener is set, whatever myExpired holds.
			if (serviceLinstener != null)
				serviceLinstener.Failure(result);
		}
	}
	
	@Override
	protected boolean getCache(String key){
		try{
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				// Only the first expiry key of the memory entry is read; an empty map throws here
				// and the catch falls back to the database.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){//memory cache data is expired
						// The expired memory entry is dropped before the database is consulted.
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
					UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					return true;
				}else{
					return getFromDb(key);
				}
			}else{
				return getFromDb(key);
			}
		}catch(Exception e){
			e.printStackTrace();
			return getFromDb(key);
		}
		
	}
	
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// The result is built before the expiry check, but an expired row is deleted and
			// nothing is delivered.
			if(isExpired(String.valueOf(obj.expired))){//db cache data is expired
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Calling the superclass version refills memory only, leaving the database row as it
			// is.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		// Memory is written first, then the database row.
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The response must be a String or null for this cast to succeed.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired chooses between updating the existing row and putting a new one.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	/**
	 * Bound at construction to the constructing thread's Looper, so callbacks and retries run on
	 * that thread.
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
	
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		// Result callbacks are chosen by arg1 and any other value is ignored.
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
		}
	}

}
