/*
 * Sends the delete-address request asynchronously on Android and layers a memory cache and a
 * database cache over its response. The cache setting comes from a bundled properties file keyed
 * by this class's name. execute starts a runablehttptask4ule that posts its events to the Handler
 * _hd, where OnHttpTaskEvent dispatches them to Start, Progress, Complete or Error. Error
 * schedules delayed retries through the same Handler until _count runs out, and then reports
 * failure. getCache tries memory before the database, and saveToCache stores in both.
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
import com.norvavel.ule.api.service.ShoppingDelAddService;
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

public class AsyncShoppingDelAddService extends ShoppingDelAddService {
	private static final String TAG="AsyncShoppingDelAddService";
	public AsyncShoppingDelAddService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String address_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, address_id);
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
		// The key is the class's fully qualified name, and the default applies when the entry is
		// absent or loading failed with an IOException.
		this.cache =p.getProperty(getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try
		{
			// A httptaskException from building or starting the task is printed only, so no event
			// reaches the Handler.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		}catch(httptaskException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error decrements _count while _retryAble holds; starting from 1, one error is
		// retried and the next goes to the listener.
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
					}
					// The Timer is cancelled after the send attempt, whether or not it threw, so
					// its thread stops after this single run.
					timer.cancel();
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
				// The memory entry holds the expiry as a string key, and only the first key is
				// taken.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is removed so it is not served again, and the
					// database is consulted instead.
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
		// A memory miss, a null result or a thrown exception all continue to the database.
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
			// An expired database row is deleted and treated as a miss.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
            UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Only the memory level is refilled here, through the base method, so the database row
			// is not written back.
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
		// Response must be a String here, because it is cast.
		obj.data = (String) data.Response;
		// Uses the inherited key field as the row key, so that field must be set before saving.
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set, the existing row is updated rather than a new row being put.
		if(myExpired)
		{
			DataDbCacheProvider.update(obj);
		}
		else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Created with no Looper argument, this Handler runs on the thread that built the service,
	 * which must have a Looper.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
			if (message.what == TASK_RETY_MSG) {
				try {
					// The retry re-enters getData on the Handler thread; if it throws, the
					// exception is printed and the retry chain stops.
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
		// message.obj is cast to httptaskresult, and arg1 values outside the four events do
		// nothing.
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
