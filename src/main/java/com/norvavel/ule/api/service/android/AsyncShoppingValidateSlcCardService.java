/*
 * Sends this service's request on an executor and handles the task's events on a Handler,
 * translating them into Start, Progress, Error and Complete calls. Before the network, getCache
 * tries the memory provider, then the database provider; database hits are handed to the parent's
 * saveToCache and new results are written through the parent and to the database. On error,
 * remaining retries post a delayed message that makes the Handler call getData again.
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
import com.norvavel.ule.api.service.ShoppingValidateSlcCardService;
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

public class AsyncShoppingValidateSlcCardService extends ShoppingValidateSlcCardService{

	private final static String TAG = "AsyncShoppingValidateSlcCardService";
	
	public AsyncShoppingValidateSlcCardService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String card_info, String item_info,String user_id,String user_mail) {
		super(Server, app, user, device, clm_id, market_id, base_info, card_info, item_info,user_id,user_mail);
	}
	
	@Override
	protected void execute(Configitem config) {
		try {
			// Events from the task come back through _hd; an httptaskException is printed and
			// nothing else happens.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {			
			e.printStackTrace();
		}		
	}

	@Override
	public void Error(httptaskresult result) {
		// A retry is spent per error; once _count reaches 0 the next error goes to Failure.
		if(this._retryAble && this._count>0){
			this._count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {			
					try{
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Cancelling in finally stops the Timer's thread even if sending the
						// message throws.
						timer.cancel();
					}
				}
			}, this._delay);
		}else{
			// The listener hears Failure only when retries are disabled or exhausted.
			if(this.serviceLinstener != null){
				this.serviceLinstener.Failure(result);
			}
		}				
	}

	
	@Override
	protected boolean getCache(String key) {
		try{
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				// The memory entry holds its expiry string as the sole key read; if the map is
				// empty next() throws and the catch falls back to the database.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(this.isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}else{
						UleLog.info(TAG, "GET data from memory cache");
						this.Complete(tempResult);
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
	 * Returns true only after delivering a live row through Complete; a missing or expired row
	 * returns false, and the expired one is removed.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(this.config,obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;	
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(this.isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}else{
				UleLog.info(TAG, "GET data from database cache");
				this.Complete(tempResult);
				super.saveToCache(obj.expired,tempResult);	//把数据库中读取出来的数据更新到内存对象当中
				return true;
			}
		}
		return false;
	}

	protected void saveToCache(long expired,httptaskresult data){
		super.saveToCache(expired, data);	//把请求到的结果写到内存对像当中
		saveToDb(expired,data);				//把请求到的数据写到数据库当中
	}
	
	private void saveToDb(long expired,httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// A non-String Response makes this cast throw ClassCastException.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired chooses update of an existing row over put of a new one.
		if(this.myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}	
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the service, where both retry and task
	 * messages are handled.
	 */
	private Handler _hd = new Handler(){

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if(message.what == TASK_RETY_MSG){
				try{
					getData();
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}else if(message.what == BseHttpTask.MSG_HTTPTASK_EVENT){
				OnHttpTaskEvent(message);
			}			
		}
		
	};
	
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * Unmatched arg1 values fall through without a callback.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult)message.obj;		
		switch(message.arg1){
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
