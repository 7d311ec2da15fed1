/*
 * Wraps the inherited service, built here from an Address and the usual app, user and device data,
 * so it runs asynchronously on Android. Requests go out as runablehttptask4ule instances whose
 * events return through _hd to Start, Progress, Error or Complete, with Error scheduling timed
 * retries before it reports Failure. getCache and saveToCache add a database layer beneath the
 * base cache, checking memory first on reads and writing both on saves.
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
import com.norvavel.ule.api.service.ShoppingAddAddressService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.Address;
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
 * 购物添加收货地址服务 回调类
 * 其中包括服务的启动、失败、成功、更新回调
 *
 */
public class AsyncShoppingAddAddressService extends ShoppingAddAddressService {

	private final static String TAG = "AsyncShoppingAddAddressService";
	
	/**
	 * 构造函数
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param address_info
	 */
	public AsyncShoppingAddAddressService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, Address address_info) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				address_info);
	}
	
	@Override
	protected void setCacheByProperties() {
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
		// Looks up this class's full name in the properties; "0#-1#0" is used when the key is
		// missing or loading failed.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config){
		runablehttptask4ule task;
		try {
			// Events of the started task reach this object through _hd; a failed construction is
			// only printed.
			task = new runablehttptask4ule(this.getExcecutor(),this.GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// With _retryAble set and _count at 3, three errors are retried and the fourth is
		// reported.
		if(this._retryAble&&this._count>0){
			this._count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					// Stops the timer's thread, then posts TASK_RETY_MSG so getData runs on the
					// Handler's thread.
					timer.cancel();
					try {
						Message msg=_hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {e.printStackTrace();}
				}
			},this._delay);
		}else{
			// Skips Failure when there is no listener or myExpired is true.
			if(this.serviceLinstener!=null&&!this.myExpired)
				this.serviceLinstener.Failure(result);
		}
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				// The memory map's first key is the expiry string; an empty map throws and the
				// catch falls back to the database.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					// An expired memory entry is removed before the database is tried.
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
					UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key){
		// A missing row returns false; an expired row is deleted and also returns false, without
		// calling Complete.
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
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
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Goes to the base saveToCache so the row is not written back to the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired,httptaskresult data){
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired,httptaskresult data){
		CacheDatabaseObj dbobj = new CacheDatabaseObj();
		// Response is cast to String, and the row takes its key from the key field.
		dbobj.data = (String)data.Response;
		dbobj.key=key;
		dbobj.expired = expired;
		dbobj.ret_code=data.responseCode;
		dbobj.msg=data.Message;
		dbobj.length=data.contentLength;
		dbobj.type=data.contentType;
		dbobj.encode=data.contentEncode;
		// myExpired picks update over put.
		if(this.myExpired)
			DataDbCacheProvider.update(dbobj);
		else
			DataDbCacheProvider.put(dbobj);
	}
	
	//异步通信回调函数句柄
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only TASK_RETY_MSG and MSG_HTTPTASK_EVENT are acted on; other messages are ignored.
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {e.printStackTrace();}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};


	/**
	 * 获得回调函数句柄
	 * @return 回调函数句柄
	 */
	public Handler GetHttpTaskHandler() {
		// execute passes this Handler to every task it starts.
		return _hd;
	}
	
	/**
	 * 定义回调方法
	 * @param message
	 */
	private void OnHttpTaskEvent(Message message) {
		// The result travels in message.obj, and arg1 names the event; unknown events do nothing.
		httptaskresult result = (httptaskresult) message.obj;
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
