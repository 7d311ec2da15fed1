/*
 * Queries card trade records asynchronously on Android through the inherited request. A per-class
 * cache setting is loaded from a bundled properties file. execute starts a runablehttptask4ule,
 * whose events the Handler _hd passes to OnHttpTaskEvent and on to the lifecycle callbacks. Error
 * retries after _delay through a Handler message that calls getData again, while _count lasts, and
 * then reports Failure unless myExpired is set. Lookups try the memory cache, then the database.
 * saveToCache writes to both, and database hits are copied into memory.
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
import com.norvavel.ule.api.service.ShoppingUleCardTradeDetailService;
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
 * uleApi For Android 有乐卡流水记录查询
 */
public class AsyncShoppingUleCardTradeDetailService extends ShoppingUleCardTradeDetailService {

	
	private final static String TAG = "AsyncShoppingUleCardTradeDetailService";
	public AsyncShoppingUleCardTradeDetailService(
			// 消息中通信有关的
			String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, 
			// 自己业务中的参数
			String card_no, String card_pwd, String query_type, String start_time, String end_time) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				card_no, card_pwd, query_type, start_time, end_time);
	}
	
	@Override
	protected void setCacheByProperties(){
		Properties p = new Properties();
		// The properties file is read from the class path at /assets/uleapi.properties.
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
		// Keyed by the runtime class name. If the key is missing, or loading hit an IOException,
		// "0#-1#0" is used.
		this.cache = p.getProperty(this.getClass().getName(),"0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: "+this.cache);
	}

	@Override
	protected   void  execute(Configitem config) {
		try {
			// Passing _hd means the task's start, progress, error and complete events all come
			// back through handleMessage.
			runablehttptask4ule runable = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			runable.start();
		} catch (httptaskException e) {
			// A start failure is only printed; no Error or Failure follows from here.
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void Error(httptaskresult evt) {

		// One retry is spent per error. For example, with _count at 3, three retries run before
		// the fourth error reaches the listener.
		if (_retryAble && _count > 0) {

			_count--;
			// Each retry gets its own Timer. Its run only posts a message, so getData executes on
			// the Handler's thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Cancelling at the start of the run lets the timer's thread end once this
					// task returns, and the post below still goes ahead.
					timer.cancel();
					try {
						// 延时后重新请求
						Message msg = _hd
								.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, _delay);

		}
		else{
			// If myExpired is set, exhausting the retries sends no Failure callback.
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
			// The memory entry holds one expiry string mapped to its result. If the map is empty,
			// next() throws, and the catch falls back to the database.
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
			// The response is rebuilt field by field from the stored row.
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			
			// isExpired takes a string, so the row's long expiry is converted. Expired rows are
			// deleted and reported as a miss.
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
		// The order is memory, then database.
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	// 保存数据到数据库
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast means only String responses can be stored.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		
		// When myExpired is set, the existing row for key is updated; otherwise a new row is put.
		if( myExpired ){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	
	

	/**
	 * The no-argument Handler uses the Looper of the thread that builds this service, so the
	 * callbacks run on that thread.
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

		// Only the four event kinds are handled, and other arg1 values are ignored.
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
