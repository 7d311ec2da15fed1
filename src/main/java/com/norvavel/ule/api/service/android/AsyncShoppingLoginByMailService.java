/*
 * Sends the inherited mail-login request on Android and wraps it in a memory and database cache
 * whose settings come from a bundled properties resource. getCache tries memory, then the
 * database, and delivers any unexpired hit through Complete, while saveToCache stores results in
 * both layers. execute hands the request to runablehttptask4ule, whose events reach _hd and become
 * Start, Progress, Error or Complete calls. Error retries through a timer and _hd into getData,
 * and reports Failure only when retries are spent and myExpired is not set.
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
import com.norvavel.ule.api.service.ShoppingLoginByMailService;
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
 * 使用邮箱登录
 */

public class AsyncShoppingLoginByMailService extends
		ShoppingLoginByMailService {

	private static final String TAG = "AsyncShoppingLoginByMailService";
	
	public AsyncShoppingLoginByMailService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_mail, String user_pwd) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				user_mail, user_pwd);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The resource is read once per call and closed in finally, even when loading fails.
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
		// The class name is the property key, and an absent key leaves the default string in
		// cache.
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// Task creation failures are only printed, so neither Complete nor Error follows from
			// this call.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public void Error(httptaskresult result) {
		// Starting from a _count of 1, one error schedules a retry and the next error goes to the
		// Failure branch.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer _timer = new Timer();
			// A new Timer is made per retry. Its thread posts 2046 and then ends, so getData runs on the
			// handler's thread.
			_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This cancel runs after the send, so only the timer thread ends; the posted
					// message still arrives.
					_timer.cancel();
				}
			}, _delay);
		} else if(serviceLinstener!=null&&!myExpired) {
			serviceLinstener.Failure(result);
		}
	}
	
	@Override
	protected boolean getCache(String key){
		try{
			// The memory entry pairs one expiry string with its result, and only the first key is
			// examined.
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){//memory cache data is expired
						DataMemoryCacheProvider.remove(key);
						// The expired memory copy is removed before trying the database.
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
			// Any exception in the memory lookup, such as next() on an empty map, falls back to
			// the database.
			e.printStackTrace();
			return getFromDb(key);
		}
		
	}
	
	/**
	 * Gives false when no row exists or when the row has expired, in which case the row is
	 * deleted.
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
			// The superclass method is used so memory is refilled without rewriting the database
			// row.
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
		// Response must be a String or null, or this cast throws.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// An existing row is updated when myExpired is set; otherwise the row is put as new.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	/**
	 * This handler binds to the Looper of the thread that constructs the service, so that thread
	 * must have one.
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
	 * A message whose arg1 matches no case is ignored.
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
