/*
 * Runs the category-by-id request on Android with a memory cache, a database cache and timed
 * retries. Each constructor reads the cache setting string from
 * UleApiForAndroidConfig.cacheConfigs under the class name, and getCacheConfig builds the cache
 * key from the configured public fields. getCache checks DataMemoryCacheProvider, then
 * DataDbCacheProvider, and calls Complete on a hit that has not expired; saveToCache writes to
 * both stores. Requests run in runablehttptask4ule, which reports through the _hd Handler, and
 * OnHttpTaskEvent turns those messages into Start, Progress, Complete or Error calls. Error
 * schedules a resend on a Timer while retries remain.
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
import com.norvavel.ule.api.service.ShoppingGetCategoryByIdService;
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

public class AsyncShoppingGetCategoryByIdService extends ShoppingGetCategoryByIdService {

	private static final String TAG = "AsyncShoppingGetCategoryByIdService";
	/**
	 * Per-class cache settings, or null when none are registered; null makes getCacheConfig fall
	 * back to the superclass key logic.
	 */
	CacheConfig cacheConfig = null;
	/**
	 * Looks settings up under the runtime class name; without an entry the cache string is the
	 * fixed default "0#-1#0".
	 */
	public AsyncShoppingGetCategoryByIdService(String Server,AppInfo app, UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String catergory_id) {
		super(Server,app, user,device,clm_id,market_id,base_info,catergory_id);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if(cacheConfig == null){
			cache = "0#-1#0";
		}else{
			cache = cacheConfig.cfg;
		}
	}
	
	/**
	 * Same as the other constructor, but also passes sub_type to the superclass.
	 */
	public AsyncShoppingGetCategoryByIdService(String Server,AppInfo app, UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String catergory_id,String sub_type) {
		super(Server,app, user,device,clm_id,market_id,base_info,catergory_id,sub_type);
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if(cacheConfig == null){
			cache = "0#-1#0";
		}else{
			cache = cacheConfig.cfg;
		}
	}
	
	/**
	 * Reads the cache string from /assets/uleapi.properties on the classpath, keyed by class name.
	 * If load throws an IOException, the Properties object stays empty and the default "0#-1#0" is
	 * used.
	 */
	@Override
	protected void setCacheByProperties(){
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}
	/**
	 * With settings present, the key is config.URL, "&", then name#value$ for each configured
	 * parameter that matches a public field, in params order. getFields includes inherited public
	 * fields. Example: params [x] with field x holding 12 gives URL&x#12$. A parameter with no
	 * matching field adds nothing.
	 */
	@Override
	protected void getCacheConfig(){
		if(cacheConfig == null){
			super.getCacheConfig();
		}else{
			// build the cache key from the configured public fields
			Field fs[] = this.getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for(int i = 0;i<cacheConfig.params.size();i++){
				String parameter = cacheConfig.params.get(i);
				for(int j = 0;j<fs.length;j++){
					if(parameter.equals(fs[j].getName())){
						try {
							buffer.append(fs[j].getName()).append("#").append(fs[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first field with that name, so each parameter adds at most
						// one segment.
						break;
					}
				}
			}
			key = config.URL + "&" + buffer.toString();
		}
	}

	/**
	 * The task gets _hd as its handler, so start, progress, completion and error come back as
	 * messages. If creating or starting the task throws httptaskException, it is only printed and
	 * nothing here tells the listener.
	 */
	@Override
	protected void execute(Configitem config){
		try {
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Each error uses one retry while retrying is enabled and _count is above zero, and resends
	 * after _delay milliseconds. For example, _count 2 allows two resends, and the third error
	 * goes to Failure.
	 */
	@Override
	public void Error(httptaskresult result) {
		if(_retryAble && _count > 0){
			_count--;
			// A new Timer for each retry; the task cancels it after firing so the timer thread
			// ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg;

					try {
						// Posting to _hd moves the retry from the Timer thread to the handler's
						// thread, where getData runs.
						msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					timer.cancel();

				}

			}, _delay);
		}else{
			if(serviceLinstener != null){
				serviceLinstener.Failure(result);
			}
		}

	}

	/**
	 * A memory entry is a map whose first key is the expiry string, and only that entry is read. A
	 * stale entry is removed and the database tried. A missing entry, a null result or any
	 * exception, such as next() on an empty map, also falls through to getFromDb. Returns true
	 * only after Complete has run.
	 */
	@Override
	protected boolean getCache(String key) {
		try{
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp != null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult != null){
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}else{
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return getFromDb(key);
	}
	
	/**
	 * Builds the result from the stored row before checking expiry; an expired row is deleted and
	 * gives false.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null){
			httptaskresult tempResult = new httptaskresult(config,obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}else{
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calls the superclass version rather than this class's saveToCache, so the row
				// refills only the memory cache and is not written back to the database.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Memory first through the superclass, then the database row.
	 */
	@Override
	protected void saveToCache(long expired,httptaskresult data) {
		super.saveToCache(expired,data);
		saveToDb(expired,data);
	}
	
	/**
	 * Response must be a String or the cast throws ClassCastException. The row is stored under the
	 * current key field. When myExpired is set, the existing row is updated instead of a new one
	 * being put.
	 */
	private void saveToDb(long expired,httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = this.getClass().getName();
		obj.data = (String)(data.Response);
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
	 * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
	 * service. Task events and retries all run on that thread.
	 */
	private Handler _hd = new Handler(){
		@Override
		public void handleMessage(Message message){
			super.handleMessage(message);
			// 2046: retry the request, 100: http task event
			if(message.what ==TASK_RETY_MSG){
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(message.what == BseHttpTask.MSG_HTTPTASK_EVENT){
				OnHttpTaskEvent(message);
			}
		}	
	};
	/**
	 * Passed to each runablehttptask4ule in execute as its event channel.
	 */
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	

	/**
	 * Casts message.obj to httptaskresult and routes on arg1; any other event value is ignored.
	 */
	private void OnHttpTaskEvent(Message message)
	{
		httptaskresult result = (httptaskresult)(message.obj);
		// arg1 carries the task event type
		switch(message.arg1)
		{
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
