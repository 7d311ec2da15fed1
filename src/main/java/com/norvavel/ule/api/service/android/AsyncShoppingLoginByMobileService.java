/*
 * Sends the inherited mobile-login request on Android and wraps it in a memory and database cache
 * configured from a bundled properties resource. getCache checks memory, then the database, and
 * delivers any unexpired hit through Complete, while saveToCache writes both layers. execute
 * passes the request to runablehttptask4ule, whose events reach _hd and are turned into Start,
 * Progress, Error or Complete calls. Error retries through a timer that posts back to _hd, which
 * calls getData, and reports Failure only once retries are spent and myExpired is clear.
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
import com.norvavel.ule.api.service.ShoppingLoginByMobileService;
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
 * 使用手机号登录
 */

public class AsyncShoppingLoginByMobileService extends
		ShoppingLoginByMobileService {

	private static final String TAG = "AsyncShoppingLoginByMobileService";
	
	public AsyncShoppingLoginByMobileService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String mobile_number, String user_passwd) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				mobile_number, user_passwd);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The stream is closed in finally whether or not loading succeeds.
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
		// The key is the runtime class name; when it is missing, cache receives the default
		// string.
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// If this throws httptaskException, the exception is only printed and no callback
			// follows.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}	

	
	@Override
	public void Error(httptaskresult result) {
		// Each retry costs one from _count; once it reaches zero, the next error goes to the
		// Failure branch.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer _timer = new Timer();
			_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Cancelling first does not stop this run, so the retry message is still
					// posted before the timer thread ends.
					_timer.cancel();
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else if(serviceLinstener!=null&&!myExpired) {
			serviceLinstener.Failure(result);
		}
	}
	
	@Override
	protected boolean getCache(String key){
		try{
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				// Only the first expiry key of the memory entry is read, and an empty map throws
				// here and is caught below.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){//memory cache data is expired
						// The expired memory copy is dropped before the database is checked.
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
			// Any failure in the memory path falls back to the database lookup.
			return getFromDb(key);
		}
		
	}
	
	/**
	 * Returns false for a missing row and for an expired one, deleting the expired row.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(isExpired(String.valueOf(obj.expired))){//db cache data is expired
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Calling the superclass version refills memory without writing the same row back to
			// the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}else{
			return false;
		}
	}
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast needs the response to be a String or null.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired set the row is updated; otherwise a new row is put.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	/**
	 * The handler binds to the constructing thread's Looper, so retries and task events are
	 * handled on that thread.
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
	
	/**
	 * arg1 selects the callback; unknown values are ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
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
