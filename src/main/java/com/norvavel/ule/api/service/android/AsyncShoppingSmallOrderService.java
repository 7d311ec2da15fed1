/*
 * Runs the inherited request asynchronously through a runablehttptask4ule that reports back to an
 * Android Handler, which routes error, progress, complete and start events to the inherited
 * callbacks. Errors are retried after _delay, counting _count down, before Failure is reported.
 * getCacheConfig builds the cache key from the request URL plus the values of the public fields
 * named in a per-class CacheConfig. getCache tries the memory cache, then the database, and
 * saveToCache writes to both, tagging each row with the class name. The cache settings string is
 * read from a bundled properties file.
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
import com.norvavel.ule.api.service.ShoppingSmallOrderService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingSmallOrderService extends ShoppingSmallOrderService {
	private static final String TAG="AsyncShoppingSmallOrderService";
	
	public AsyncShoppingSmallOrderService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
			String user_id, String delevery_order_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, delevery_order_id);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// Reads /assets/uleapi.properties from the class path; an IOException is only printed and
		// leaves p empty.
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Looked up by fully qualified class name; if the class has no entry, the fixed default
		// applies.
		cache=p.getProperty(getClass().getName(), "0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: "+cache);
	}
	
	@Override
	protected void getCacheConfig() {
		// A CacheConfig registered for this class name replaces the parent's key logic; without
		// one, the parent decides.
		CacheConfig cacheConfig=UleApiForAndroidConfig.cacheConfigs.get(getClass().getName());
		if(cacheConfig!=null){
			// build the cache key from the configured public fields
			Field[] fields=getClass().getFields();
			StringBuilder buffer=new StringBuilder();
			// Parameters are taken in the order the config lists them, so that order shapes the
			// key: for params user_id then delevery_order_id with values 7 and 9, buffer becomes
			// user_id#7$delevery_order_id#9$.
			for(int i=0;i<cacheConfig.params.size();i++){
				String parameter=cacheConfig.params.get(i);
				for(int j=0;j<fields.length;j++){
					if(parameter.equals(fields[j].getName())){
						try {
							// A null field value is appended as the text null; a reflection
							// failure is printed and that parameter is skipped.
							buffer.append(fields[j].getName()).append("#").append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first field with the matching name, so each parameter is
						// added at most once.
						break;
					}
				}
			}
			// Uses the config field's URL; for the example above the key is the URL, then &, then
			// the buffer text.
			key = config.URL+"&"+buffer.toString();
		}else{
			super.getCacheConfig();
		}
	}
	
	
	
	@Override
	protected void execute(Configitem config) {
		try {
			// The task is given _hd, so its events come back as messages handled below; if
			// building the task throws, it is only printed.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void Error(httptaskresult result) {
		// With _count at 1, one error schedules a retry and the next goes to the listener.
		if(_retryAble&&_count>0){
			_count--;
			// schedule a retry through the handler after the configured delay
			final Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try{
						Message msg=_hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Cancelling in finally ends the one-shot Timer's thread even if posting
						// the retry throws.
						timer.cancel();
					}
				}
			}, _delay);
		}else{
			// While myExpired is set, the failure is not reported.
			if(serviceLinstener!=null&&!myExpired){
				serviceLinstener.Failure(result);
			}
		}
	}
	
	@Override
	protected boolean getCache(String key) {
		try{
			HashMap<String,httptaskresult> temp=DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys=temp.keySet();
				// A memory entry maps an expiry string to a result; only its first key is checked.
				String expired=keys.iterator().next();
				httptaskresult tempResult=temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}else{
						UleLog.info(TAG,"GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached when there is no memory entry, its result is null, or the lookup threw.
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key){
		CacheDatabaseObj obj=DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult=new httptaskresult(config,obj.data);
			tempResult.contentEncode=obj.encode;
			tempResult.contentLength=obj.length;
			tempResult.contentType=obj.type;
			tempResult.responseCode=obj.ret_code;
			tempResult.Message=obj.msg;
			// An expired row is deleted and false is returned, so nothing cached is delivered.
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
			}else{
				UleLog.info(TAG,"GET data from database cache");
				Complete(tempResult);
				// Calls the parent's saveToCache, not this override, so the database row refills
				// memory without being written again.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj=new CacheDatabaseObj();
		// Tags the row with the fully qualified class name of this service.
		obj.name=getClass().getName();
		// Response must be a String, or the cast throws ClassCastException.
		obj.data=(String)data.Response;
		obj.key=key;
		obj.expired=expired;
		obj.ret_code=data.responseCode;
		obj.msg=data.Message;
		obj.length=data.contentLength;
		obj.type=data.contentType;
		obj.encode=data.contentEncode;
		// With myExpired set, the existing row is updated; otherwise a new row is put.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	// 2046 triggers a retry, 100 carries an http task event
	private Handler _hd=new Handler(){
		// Created without a Looper argument, the Handler runs on the Looper of the thread that
		// constructed this service.
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if(message.what==TASK_RETY_MSG){
				try{
					getData();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if((message.what==BseHttpTask.MSG_HTTPTASK_EVENT)){
				OnHttpTaskEvent(message);
			}
		}
	};
	
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result=(httptaskresult)message.obj;
		// arg1 holds the BseHttpTask event type; any other value is ignored.
		switch(message.arg1){
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		}
	}
}
