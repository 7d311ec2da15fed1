/*
 * Runs the inherited request on a runablehttptask4ule and receives the task's events through an
 * Android Handler, which passes them to the inherited Error, Progress, Complete and Start methods.
 * A failed request is retried after _delay until _count runs out, and then the listener always
 * gets Failure. getCache serves a still-valid result from the memory cache or, failing that, from
 * the database; an expired entry is removed on the way. saveToCache keeps each fresh result in
 * both places. The two constructors differ only in whether a version string is passed on.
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
import com.norvavel.ule.api.service.ShoppingStoreDeviceInfoService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/***
 * @see com.norvavel.ule.api.service.ShoppingStoreDeviceInfoService
 */
public class AsyncShoppingStoreDeviceInfoService extends
		ShoppingStoreDeviceInfoService {
	private static final String TAG="AsyncShoppingStoreDeviceInfoService";

	public AsyncShoppingStoreDeviceInfoService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String device_token, String push_flag,
			String user_id, String uuid, String device_type) {
		super(Server, app, user, device, clm_id, market_id, base_info, device_token, push_flag,
				user_id, uuid, device_type);
	}
	
	/**
	 * Same as the constructor above, but also passes version to the parent.
	 */
	public AsyncShoppingStoreDeviceInfoService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String device_token, String push_flag,
			String user_id, String uuid, String device_type,String version) {
		super(Server, app, user, device, clm_id, market_id, base_info, device_token, push_flag,
				user_id, uuid, device_type,version);
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// The task is given _hd, so its events return as messages handled below; a
			// construction failure is only printed.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void Error(httptaskresult result) {
		// Each error takes one retry from _count: with _count at 3, three retries are scheduled
		// before the fourth error is reported.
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
						// Cancelling in finally ends the one-shot Timer's thread whether or not
						// posting the message threw.
						timer.cancel();
					}
				}
			}, _delay);
		}else{
			// Unlike the retry path, failure is reported no matter what myExpired holds.
			if(serviceLinstener!=null){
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
		// Reached when the memory entry is missing, holds a null result, or the lookup threw.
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
			// An expired row is deleted and false is returned.
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
			}else{
				UleLog.info(TAG,"GET data from database cache");
				Complete(tempResult);
				// Uses the parent's saveToCache, not the override, so memory is refilled without
				// writing the row back to the database.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		// A fresh result goes to the parent's memory cache first, then to the database.
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj=new CacheDatabaseObj();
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
		// The Handler is created without a Looper argument, so it runs on the Looper of the thread
		// that constructed this service.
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
		// arg1 holds the BseHttpTask event type; any other value is dropped.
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
