/*
 * Loads items by brand asynchronously on Android and caches the responses in memory and in a
 * database. The cache setting comes from UleApiForAndroidConfig.cacheConfigs when an entry exists
 * for this class, and in that case the cache key is built from the listed public fields. execute
 * starts a runablehttptask4ule whose events reach the Handler _hd and are dispatched to Start,
 * Progress, Error or Complete. Lookups try memory, then the database, and saves go to both. Errors
 * are retried after _delay while _count lasts, by re-running getData.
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
import com.norvavel.ule.api.service.ShoppingItemsByBrandService;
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

public class AsyncShoppingItemsByBrandService extends ShoppingItemsByBrandService{
	private final static String TAG="AsyncShoppingItemsByBrandService";
	/**
	 * The per-class entry from UleApiForAndroidConfig; it is null when none is registered, and
	 * then the inherited behaviour is used.
	 */
	CacheConfig cacheConfig;

	public AsyncShoppingItemsByBrandService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String brand_id, String promotion_id, int sort,
			int start, int end) {
		super(Server, app, user, device, clm_id, market_id, base_info, brand_id, promotion_id, sort, start, end);
		// This runs after the superclass constructor returns, so it replaces any cache value that
		// constructor set.
		cacheConfig=UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if(cacheConfig==null){
			cache="0#-1#0";
		}else{
			cache=cacheConfig.cfg;
		}
	}
	@Override
	protected void setCacheByProperties(){
		Properties p=new Properties();
		InputStream is=this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try{
			p.load(is);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		cache=p.getProperty(this.getClass().getName(),"0#-1#0");
		UleLog.debug(TAG, "setCacheByProperties cache: "+cache);
	}
	
	@Override
	protected void getCacheConfig(){
		if(cacheConfig!=null){
			//用配置中列出的公共字段的名称和值拼接缓存key
			Field[] fields=this.getClass().getFields();
			StringBuilder buffer=new StringBuilder();
			for(int i=0;i<cacheConfig.params.size();i++){
				String parameter=cacheConfig.params.get(i);
				for(int j=0;j<fields.length;j++){
					Field field=fields[j];
					if(parameter.equals(field.getName())){
						try {
							buffer.append(field.getName()).append("#").append(field.get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first matching field, so each parameter adds at most one
						// segment.
						break;
					}
				}
			}
			key=config.URL+"&"+buffer.toString();
		}else{
			super.getCacheConfig();
		}
	}
	
	@Override
	protected void execute(Configitem config){
		try {
			runablehttptask4ule task=new runablehttptask4ule(this.getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Error(httptaskresult result){
		// Each scheduled retry lowers _count by one, and once it reaches 0 errors go to the
		// listener.
		if(_retryAble&&_count>0){
			_count--;
			// A one-shot Timer per retry; its thread only posts TASK_RETY_MSG, so getData runs on
			// _hd's thread, and cancel in finally ends the timer thread.
			final Timer timer=new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					try {
						//2046：重试请求
						Message msg=_hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						timer.cancel();
					}
				}}, _delay);
		}else{
			// Failure is reported only with a listener set and myExpired false.
			if(serviceLinstener!=null&&!myExpired){
				serviceLinstener.Failure(result);
			}
		}
	}
	@Override
	protected boolean getCache(String key) {
		//先从内存中获取，如果内存中没有，则从数据库缓存中获取
		try{
			HashMap<String,httptaskresult> temp=DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys=temp.keySet();
				String expired=keys.iterator().next();
				httptaskresult tempResult=temp.get(expired);
				if (tempResult!=null) {
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);//缓存已经过期，则将缓存删除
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
	 * An expired row is deleted and false is returned. A live row is rebuilt, delivered and copied
	 * into memory.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj=DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult=new httptaskresult(config,obj.data);
			tempResult.contentEncode=obj.encode;
			tempResult.contentLength=obj.length;
			tempResult.contentType=obj.type;
			tempResult.responseCode=obj.ret_code;
			tempResult.Message=obj.msg;
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}else{
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The superclass store is used here, so the row is not rewritten to the database.
				super.saveToCache(obj.expired, tempResult);//从数据库获取后将缓存保存在内存中
				return true;
			}
		}
		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired,httptaskresult data){
		// Besides the fields the other savers set, this row also records the class name in
		// obj.name. Response must be a String for the cast.
		CacheDatabaseObj obj=new CacheDatabaseObj();
		obj.name=this.getClass().getName();
		obj.data=(String)data.Response;
		obj.key=key;
		obj.expired=expired;
		obj.ret_code=data.responseCode;
		obj.msg=data.Message;
		obj.length=data.contentLength;
		obj.type=data.contentType;
		obj.encode=data.contentEncode;
		// When myExpired is set the row is updated, otherwise it is inserted.
		if(myExpired)
			DataDbCacheProvider.update(obj);
		else
			DataDbCacheProvider.put(obj);
	}
	
	/**
	 * Binds to the constructing thread's Looper, which must exist, and handles both retry messages
	 * and task events there.
	 */
	private Handler _hd=new Handler(){
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if(message.what==TASK_RETY_MSG){
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(message.what==BseHttpTask.MSG_HTTPTASK_EVENT){
				OnHttpTaskEvent(message);
			}
		}
	};
	
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	
	//arg1：2开始，3进度，4错误，5完成
	private void OnHttpTaskEvent(Message message){
		// The result comes from message.obj and arg1 picks the callback; unknown codes are
		// ignored.
		httptaskresult result=(httptaskresult) message.obj;
		switch(message.arg1){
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
		default:
			break;
		}
	}


}
