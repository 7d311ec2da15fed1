/*
 * Runs the create-order request asynchronously on Android and keeps its response in a two-level
 * cache, memory first and then a database. execute hands the request to a runablehttptask4ule,
 * which reports its events back through the Handler _hd. OnHttpTaskEvent then routes each event to
 * Start, Progress, Complete or Error on that Handler's thread. While retries remain, Error posts a
 * retry message back to the same Handler after _delay; otherwise it reports failure. getCache
 * checks memory before the database, saveToCache writes both levels, and a database hit also
 * refills memory.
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
import com.norvavel.ule.api.service.ShoppingCreateOrderService;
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

public class AsyncShoppingCreateOrderService extends
		ShoppingCreateOrderService {
	private static final String TAG="AsyncShoppingCreateOrderService";
	public AsyncShoppingCreateOrderService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, 
			String clm_id, String market_id, String base_info,
			NewOrderInfo order_info, String channel) {
		super(Server, app, user, device, clm_id, market_id, base_info, order_info,
				channel);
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
		// The setting is looked up under this class's fully qualified name, so a renamed or moved
		// class quietly falls back to the default; an IOException during load leaves p empty with
		// the same result.
		this.cache =p.getProperty(getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try
		{
			// A task that cannot be built or started throws httptaskException, which is only
			// printed here, so no Start, Complete or Error callback follows.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		}catch(httptaskException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error uses up one retry while _retryAble holds; with _count at 2, the first two
		// errors are retried and the third goes to the listener.
		if (_retryAble && _count >0) {
			_count--;
			// Each retry gets its own Timer with a single task, and cancelling it inside run lets
			// the timer thread end once the retry message is sent.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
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
				// The memory entry maps an expiry string to the cached result, and only its first
				// key is read.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is removed and the database level is tried instead,
					// so a stale value is never completed.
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
		// A missing or null memory entry, or any exception above, falls through to the database
		// lookup.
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
			// The result is rebuilt before the expiry check; an expired row is deleted and
			// reported as a miss by returning false.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
            UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Calling super.saveToCache refills only the memory level, whereas the override would
			// write the same row back to the database.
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
		// Response has to be a String, because it is cast here.
		obj.data = (String) data.Response;
		// key is the inherited field, not a parameter, so it must already hold this request's
		// cache key.
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set, the existing row is updated instead of a new row being inserted.
		if(myExpired)
		{
			DataDbCacheProvider.update(obj);
		}
		else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this service, so
	 * that thread needs a Looper, and every callback runs on it.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
			if (message.what == TASK_RETY_MSG) {
				try {
					// The retry calls getData again on the Handler thread; if that throws, the
					// exception is printed and no further retry is scheduled.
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
		// message.obj must be an httptaskresult, and any arg1 other than the four events is
		// ignored.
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
