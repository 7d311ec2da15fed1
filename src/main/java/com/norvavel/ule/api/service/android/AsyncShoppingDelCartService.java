/*
 * Sends the delete-cart-item request asynchronously on Android, with its response cached both in
 * memory and in a database. setCacheByProperties reads this class's cache setting from a bundled
 * properties file. execute runs the request as a runablehttptask4ule that reports to the Handler
 * _hd. The Handler passes task events to Start, Progress, Complete or Error and turns retry
 * messages into new getData calls. Error retries after _delay until _count reaches 0, then
 * notifies the listener, while reads check memory before the database and writes update both.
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
import com.norvavel.ule.api.service.ShoppingDelCartService;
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

public class AsyncShoppingDelCartService extends ShoppingDelCartService {
	private static final String TAG="AsyncShoppingDelCartService";
	public AsyncShoppingDelCartService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, 
			String clm_id, String market_id, String base_info,
			String list_id, String item_id, String session_id, String user_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, list_id,
				item_id, session_id, user_id);
	}
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException   e) {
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
		// The setting is found under this class's fully qualified name; if it is missing or the
		// load threw an IOException, the default is used.
		this.cache =p.getProperty(getClass().getName(), "0#-1#0");
	}
	@Override
	protected void execute(Configitem config) {
		try
		{
			// Any httptaskException from creating or starting the task is printed and dropped, so
			// no callback follows.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		}catch(httptaskException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void Error(httptaskresult result) {
		// Retries are counted down from _count; with _count at 2, errors one and two are retried
		// and error three reaches the listener.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The Timer is cancelled first inside its only task, so its thread ends after
					// this run even if sending fails.
					timer.cancel();
					try {
						// 2046: restart the request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else if (serviceLinstener != null && !this.myExpired) {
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
				// The expiry is kept as the string key of a one-entry map, and only the first key
				// is looked at.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is evicted and the database level is asked instead.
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
		// A miss, a null result or an exception in the memory lookup all lead here.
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
			// An expired row is removed and false is returned, meaning nothing was served from
			// cache.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
            UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The base saveToCache refills memory only, so the row just read is not written to the
			// database again.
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
		// The cast assumes Response is a String.
		obj.data = (String) data.Response;
		// key is the inherited field, not a parameter, and it supplies the row key.
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// If myExpired is set, the current row is updated; otherwise a new row is put.
		if(myExpired)
		{
			DataDbCacheProvider.update(obj);
		}
		else {
			DataDbCacheProvider.put(obj);
		}
	}
	/**
	 * The no-argument Handler uses the constructing thread's Looper, so the service must be built
	 * on a Looper thread, and every callback runs there.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
			if (message.what == TASK_RETY_MSG) {
				try {
					// getData is called again on the Handler thread; if it throws, the exception
					// is printed and no further retry is scheduled.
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
		// message.obj is expected to be an httptaskresult, and arg1 values other than the four
		// events are ignored.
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
