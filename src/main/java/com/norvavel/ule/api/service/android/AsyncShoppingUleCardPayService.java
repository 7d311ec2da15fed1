/*
 * Runs the inherited card-payment request asynchronously on Android. Its cache setting is read
 * from a bundled properties file. execute starts a runablehttptask4ule whose events return through
 * the Handler _hd, and OnHttpTaskEvent dispatches them to the lifecycle callbacks. Error schedules
 * delayed retries that make the Handler call getData, while _count lasts. After that it reports
 * Failure, unless myExpired is set. Reads check the memory cache, then the database row.
 * saveToCache writes both, and a database hit is copied back into memory.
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
import com.norvavel.ule.api.service.ShoppingUleCardPayService;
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

public class AsyncShoppingUleCardPayService extends ShoppingUleCardPayService{

	private final static String TAG = "AsyncShoppingUleCardPayService";
	public AsyncShoppingUleCardPayService(String Server,
			AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info,
			String user_id, String order_id, String cards_info, String pay_type,
			String bind_card, String sign, String sign_type) {
		super(Server, app, user, device, clm_id, market_id,
				base_info, user_id, order_id, cards_info, pay_type, bind_card,
				sign, sign_type);
	}
	
	@Override
	protected void setCacheByProperties(){
		// The setting comes from /assets/uleapi.properties on the class path, keyed by this
		// class's full name.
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
		// getClass() makes a subclass look up its own name. With no entry, or when loading failed
		// with an IOException, the default "0#-1#0" is used.
		this.cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}
	
	@Override
	protected   void  execute(Configitem config) {
		try {
			// The Handler passed here is what carries the task's events back to OnHttpTaskEvent.
			runablehttptask4ule runable = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			runable.start();
		} catch (httptaskException e) {
			// A start failure is only printed; Error and Failure are not called from here.
			e.printStackTrace();
		}
	}
	
	@Override
	public void Error(httptaskresult evt) {

		// Retries are spent one per error. For example, with _count at 1, one retry is scheduled
		// and the next error reaches the else branch.
		if (_retryAble && _count > 0) {

			_count--;
			// A Timer per retry posts TASK_RETY_MSG after _delay, so getData runs on the Handler's
			// thread rather than the timer thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						// 延时后重新请求
						Message msg = _hd
								.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// cancel runs after the try/catch, so the timer's thread ends after its one
					// run whether posting succeeded or threw.
					timer.cancel();
				}
			}, _delay);

		}
		else{
			// When myExpired is set, exhausted retries end quietly without a Failure callback.
			if( myExpired ) return;
			if (serviceLinstener != null) {
				serviceLinstener.Failure(evt);
			}
		}
	}

	/**
	 * 读缓存(内存缓存和数据库缓存)
	 * @param key
	 * @return true读到数据，false没有读到数据
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			// The memory entry maps a single expiry string to its result. An empty map makes
			// next() throw, which falls through to the database read.
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if( temp!=null ){
				Set<String> keys = temp.keySet();
				String expired=keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if( tempResult!=null ){
					if( isExpired(expired) ){
						// 过期了，删除内存缓存，尝试读数据库缓存
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}else{
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a memory miss, a null result, or an exception while reading memory.
		return getFromDb(key);
	}
	// 读数据库
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if( obj!=null ){
			// The result is rebuilt from the row's stored fields before its expiry is checked.
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			
			// The long expiry is turned into the string form isExpired takes. An expired row is
			// deleted and counts as a miss.
			if( isExpired(String.valueOf(obj.expired)) ){
				DataDbCacheProvider.remove(key);
				return false;
			}else{
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				//数据库读出来放到内存缓存中
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 保存数据到缓存（内存缓存和数据库缓存）
	 * @param expired 过期时间
	 * @param data 要保存的数据
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data ){
		// Memory is written first, then the database row through saveToDb.
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	// 保存数据到数据库
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast requires Response to be a String.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		
		// myExpired chooses an update of the row for key over a new put.
		if( myExpired ){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this service, and
	 * every callback below runs there.
	 */
	private Handler _hd = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: 重新请求
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 100: http任务事件
			if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	public  Handler GetHttpTaskHandler(){
		return _hd;
	}
	
	private void OnHttpTaskEvent(Message message){
		httptaskresult result = (httptaskresult) message.obj;

		// arg1 selects the callback, and unknown values are ignored.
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
