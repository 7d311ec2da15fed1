/*
 * Runs one request asynchronously on Android, with a cache setting read from a properties resource
 * and a result cache kept in memory and in a database. execute starts a runablehttptask4ule that
 * reports to the handler _hd, and OnHttpTaskEvent maps each event to Start, Progress, Error or
 * Complete. Error posts delayed retry messages back to _hd, which calls getData, until _count runs
 * out; it then reports Failure. getCache serves a cached result through Complete, and saveToCache
 * stores new results at both levels.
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
import com.norvavel.ule.api.service.ShoppingCardBalancePayService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingCardBalancePayService extends
		ShoppingCardBalancePayService {

	private static final String TAG = "AsyncShoppingCardBalancePayService";
	public AsyncShoppingCardBalancePayService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String order_id, String cards_info,
			String pay_pwd, String pay_type, String sign, String sign_type) {
		super(Server, app, user, device, clm_id, market_id, base_info, order_id,
				cards_info, pay_pwd, pay_type, sign, sign_type);
	}
	
	/**
	 * Takes this service's cache setting from uleapi.properties on the classpath, under the
	 * runtime class's fully qualified name.
	 */
	@Override
	protected void setCacheByProperties(){
		Properties p = new Properties();
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			// An IOException leaves the Properties empty, so the default value below is used.
			e.printStackTrace();
		} finally {
			// The finally block closes the stream on both success and failure.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Falls back to the default string when the file has no key for this class name;
		// getClass() means a subclass reads its own entry.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			// If creating or starting the task throws httptaskException, the exception is printed
			// and no callback follows.
			task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(),
					config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void Error(httptaskresult result) {

		// Retries are counted down in _count; with _count at 3, three errors schedule retries and
		// the fourth takes the else branch.
		if (_retryAble && _count > 0) {
			_count--;
			// A fresh Timer runs the retry once after _delay milliseconds.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling inside the task releases the timer's thread after its only run.
					timer.cancel();
					try {
						// Sending through _hd moves the retry onto the handler's thread before
						// getData is called.
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			// The listener is told of the failure only when one is set and myExpired is false.
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}
	
	/**
	 * 从缓存中获取数据
	 * @param key 主键
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			// The memory entry is a map from expiry string to result, and only the first key is
			// used.
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp != null){
				Set<String> keys = temp.keySet();
				Iterator<String> keyIterator = keys.iterator();
				// An empty map makes next() throw, and the catch falls back to the database.
				String expired = keyIterator.next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult != null){
					if(isExpired(expired)){//已过期
						// An expired memory entry is removed, then the database copy is checked.
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}else{
						//没过期
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);//回调成功
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Taken when memory has no entry, holds a null result, or throws while being read.
		return getFromDb(key);
	}
	private boolean getFromDb(String key){		
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null){
			// The database row is turned back into a result with its original metadata.
			httptaskresult tempResult = new httptaskresult(config,obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// Converts the stored long expiry to the string form isExpired receives elsewhere as
			// the memory key.
			if(isExpired(String.valueOf(obj.expired))){//过期
				// Expired rows are deleted, and false tells the caller that nothing valid was
				// cached.
				DataDbCacheProvider.remove(key);
				return false;
			}else{
				//有效
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Only the memory level is refilled, through super, so the row is not written back
				// to the database it came from.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * 保存缓存数据
	 * @param expired 过期时间
	 * @param data 请求结果
	 */
	@Override
	protected void saveToCache(long expired,httptaskresult data){
		// Both cache levels receive the same expiry and result, memory first.
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}
	private void saveToDb(long expired,httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Expects the response to be a String, and uses the service's key field as the row key.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// The row is updated when myExpired is set and inserted otherwise.
		if(myExpired)
			DataDbCacheProvider.update(obj);
		else DataDbCacheProvider.put(obj);
	}
	
	/**
	 * With no Looper given, this Handler uses the constructing thread's Looper; that thread must
	 * have one, and it runs all event and retry handling.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					// 重试
					getData();
				} catch (Exception e) {
					// An exception from getData is printed and goes no further.
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}

	};

	/**
	 * execute passes this handler to every task it creates so that the task's messages come back
	 * here.
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		// arg1: 2 开始, 3 进度, 4 失败, 5 成功
		httptaskresult result = (httptaskresult) message.obj;
		// arg1 values outside the four event constants are silently skipped.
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
		}

	}

}
