/*
 * Runs the create-SLC-order request asynchronously on Android and backs it with a memory cache
 * plus a database cache. execute starts a runablehttptask4ule whose events return on the Handler
 * _hd and are routed to Start, Progress, Complete or Error. Error spends one retry per failure,
 * re-posting TASK_RETY_MSG after _delay, and tells the listener once retries are gone. Reads try
 * memory and then the database, and writes go to both.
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
import com.norvavel.ule.api.service.ShoppingCreateSlcOrderService;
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

public class AsyncShoppingCreateSlcOrderService extends ShoppingCreateSlcOrderService {
	private static final String TAG="AsyncShoppingCreateSlcOrderService";
	public AsyncShoppingCreateSlcOrderService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, 
			String clm_id, String market_id, String base_info,
			SlcOrderMaker slc_order_maker) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				slc_order_maker);
	}

	@Override
	protected void execute(Configitem config) {
		try
		{
			// If building or starting the task throws httptaskException, it is printed and
			// swallowed, and the listener hears nothing.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		}catch(httptaskException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// With _count at 3, three errors are retried and the fourth is passed to the listener, as
		// long as _retryAble holds.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// 2046: restart the request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The one-shot Timer is cancelled in finally, after the message is sent,
						// so its thread ends even if sending throws.
						timer.cancel();
					}
				}
			}, _delay);
		} else if (serviceLinstener != null) {
			serviceLinstener.Failure(result);
		}
	}
	@Override
	protected boolean getCache(String key) {
		try
		{
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first key of the memory entry is used, as the expiry string for its
				// result.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is evicted and the lookup continues in the database.
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
                    UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					return true;
				}
			}
		}catch(Exception e)
		{
            e.printStackTrace();
		}
		// A memory miss, a null result or any exception all end up in the database lookup.
		return getFromDb(key);
	}
	private boolean getFromDb(String key)
	{
		CacheDatabaseObj obj= DataDbCacheProvider.get(key);
		if(obj!=null)
		{
			httptaskresult tempResult = new httptaskresult(
					this.config, obj.data);
			tempResult.contentEncode=obj.encode;
			tempResult.contentLength=obj.length;
			tempResult.contentType=obj.type;
			tempResult.responseCode=obj.ret_code;
			tempResult.Message=obj.msg;
			// An expired row is deleted and false is returned, so the cache reports a miss.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
            UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The base saveToCache fills memory only; the override would also rewrite the database
			// row just read.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired,data);
		saveToDb(expired, data);
	}
	private void saveToDb(long expired, httptaskresult data)
	{
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast requires Response to be a String.
		obj.data = (String) data.Response;
		// The row key comes from the inherited key field, not from a parameter.
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired set, the existing row is updated; otherwise a new row is put.
		if(myExpired)
		{
			DataDbCacheProvider.update(obj);
		}
		else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * This Handler is bound to the Looper of the constructing thread, so construction must happen
	 * on a thread that has one, and all callbacks arrive there.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
			if (message.what == TASK_RETY_MSG) {
				try {
					// getData is re-run on the Handler thread, and an exception from it is printed
					// without scheduling another retry.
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
		// The cast expects message.obj to be an httptaskresult, and unmatched arg1 values fall
		// through silently.
		httptaskresult result = (httptaskresult) message.obj;
		// arg1: 2 start, 3 progress, 4 error, 5 complete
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
