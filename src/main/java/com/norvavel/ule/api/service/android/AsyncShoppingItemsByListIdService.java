/*
 * Adds Android asynchronous execution and a memory-then-database cache to the inherited list-id
 * shopping-items request. The constructor picks the cache setting from a per-class CacheConfig,
 * getCacheConfig builds the key, and getCache tries memory, then the database, returning false
 * when neither holds a live entry. Request events come back as Messages to _hd and are routed to
 * Error, Start, Complete or Progress. Error can schedule a delayed retry that calls getData again
 * through that handler.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingItemsByListIdService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingItemsByListIdService extends ShoppingItemsByListIdService{

	/**
	 * Uses the CacheConfig registered under the runtime class name, or the fixed default cache
	 * string when there is none.
	 */
	public AsyncShoppingItemsByListIdService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, list_id);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if(cacheConfig == null){
			cache = "0#-1#0";
		}else{
			cache = cacheConfig.cfg;
		}
	}

	/**
	 * Cache settings looked up once in the constructor; null leaves key building to the parent
	 * class.
	 */
	CacheConfig cacheConfig;
	/**
	 * Builds the key as config.URL, an ampersand, then name#value$ for each configured parameter
	 * that names a public field, inherited ones included, in params order. For example, params
	 * [list_id] with value "7" give URL&list_id#7$. Unmatched parameters add nothing.
	 */
	@Override
	protected void getCacheConfig() {
		if(cacheConfig == null){
			super.getCacheConfig();
		}else{
			// build the cache key from the configured public fields
			Field[] fields = this.getClass().getFields(); 
			 StringBuilder buffer = new StringBuilder();
			 for(int i = 0; i< cacheConfig.params.size();i++){
				 String parameter = cacheConfig.params.get(i);
				 for(int j = 0; j< fields.length;j++){
					 if(parameter.equals(fields[j].getName())){
						 try {
							buffer.append(fields[j].getName()).append("#").append(fields[j].get(this)).append("$");
						 } catch (IllegalArgumentException e) {
							e.printStackTrace();
						 } catch (IllegalAccessException e) {
							e.printStackTrace();
						 }
						 // Only the first matching field is used for each parameter.
						 break;
					 }
				 }
			 }
			 key = config.URL +"&"+buffer.toString();
		}
	}
	
	
	/**
	 * Events from the task are posted to _hd; a failure to create the task is only printed.
	 */
	@Override
	protected void execute(Configitem config) {
		try{
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),this.GetHttpTaskHandler(),config);
			task.start();
		}catch(httptaskException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Spends one of the _count retries per failure while _retryAble is set. After that, Failure
	 * goes to the listener whenever one is set.
	 */
	@Override
	public void Error(httptaskresult result) {
		if(_retryAble && _count >0){
			_count--;
			// One-shot Timer that waits _delay milliseconds and posts the retry message, so
			// getData runs on the handler's thread.
			final Timer timer = new Timer();
			timer.schedule( new TimerTask() {
				public void run() {
					try{
						// 2046: retry message
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
					    _hd.sendMessage(msg);
		            }catch (Exception e) {
		                e.printStackTrace();
		            }
					// Stops the timer's thread once the retry message has been posted or the
					// attempt has failed.
					timer.cancel();
				}
			},_delay);
		}else{
			if(serviceLinstener!= null)
				serviceLinstener.Failure(result);
		}
	}
	
	/**
	 * Returns true once Complete has received a cached result. Only the first key of the memory
	 * entry, an expiry string, is checked. An expired, missing or failing memory lookup falls
	 * through to the database.
	 */
	protected boolean getCache(String key) {
		try{
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if( temp != null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult != null){
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
					UleLog.info("AsyncShoppingItemsByListIdService","GET data from memory cache");
					this.Complete(tempResult);
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return getFromDb(key);
	}
	
	/**
	 * An expired row is deleted and gives false. A live row goes to Complete and then into memory
	 * via super.saveToCache, so it is not written back to the database.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info("AsyncShoppingItemsByListIdService","GET data from database cache");
			this.Complete(tempResult);
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}
	
	/**
	 * Writes each result to memory, then to the database.
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}
	
	/**
	 * Response must be a String for the cast. myExpired chooses update of the existing row over an
	 * insert with put.
	 */
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = this.getClass().getName();
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	
	/**
	 * Built during construction on the creating thread's Looper; it handles retry messages from
	 * Error's timer and HTTP task events.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry, 100: http task event
			if(message.what ==TASK_RETY_MSG){
				try{
					getData();
				}catch(Exception e){
					e.printStackTrace();
				}	
			}else if(message.what==BseHttpTask.MSG_HTTPTASK_EVENT){
				OnHttpTaskEvent(message);
			}
		}
	};
	
	public Handler GetHttpTaskHandler() {
		return _hd;
	}
	
	/**
	 * arg1 selects the callback and obj is the result; unknown events are dropped.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult)message.obj;
		switch(message.arg1){
			case BseHttpTask.EVENT_ERROR:
				this.Error(result);
				break;
			case BseHttpTask.EVENT_START:
				this.Start(result);
				break;
			case BseHttpTask.EVENT_COMPLETE:
				this.Complete(result);
				break;
			case BseHttpTask.EVENT_PROGRESS:
				this.Progress(result);
				break;
		}
	}
}
