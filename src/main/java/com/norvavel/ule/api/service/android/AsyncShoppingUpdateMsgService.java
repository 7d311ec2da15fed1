/*
 * Runs this service's HTTP request through an executor and receives the task's events on one
 * Handler, which maps them to Start, Progress, Error and Complete. Cached data is checked in the
 * memory provider first and then in the database provider, and a database hit is handed back to
 * the parent's saveToCache; results from the network are stored through the parent and in the
 * database. Errors with retries left re-run getData after a delay via the same Handler.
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
import com.norvavel.ule.api.service.ShoppingUpdateMsgService;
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

public class AsyncShoppingUpdateMsgService extends ShoppingUpdateMsgService {

	private final static String TAG = "AsyncShoppingUpdateMsgService";
	
	public AsyncShoppingUpdateMsgService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String msg_id, String user_id, String msg_status, String is_in_box_del) {
		super(Server, app, user, device, clm_id, market_id, base_info, msg_id, user_id, msg_status, is_in_box_del);
	}
	
	
	@Override
	protected void execute(Configitem config) {
		try {
			// The task posts its events to _hd; if creating it throws httptaskException, the error
			// is only printed.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {			
			e.printStackTrace();
		}		
	}

	@Override
	public void Error(httptaskresult result) {
		// Retries count down: _count 1 allows one delayed retry, and the next error, finding 0,
		// reports Failure.
		if(this._retryAble && this._count>0){
			this._count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {			
					try{
						// Cancelling from inside run ends this Timer's thread after the task; the
						// retry itself runs on the Handler's thread.
						timer.cancel();
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}, this._delay);
		}else{
			// Failure reaches the listener whenever one is set, regardless of myExpired.
			if(this.serviceLinstener != null){
				this.serviceLinstener.Failure(result);
			}
		}				
	}

	
	@Override
	protected boolean getCache(String key) {
		try{
			// Only the first key of the memory entry is read, as its expiry string; an empty map
			// or a null result falls through to the database.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					// An expired memory entry is removed before the database copy is tried.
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
	
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(this.config,obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;	
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// The row's expiry is checked after building the result; expired rows are deleted so
			// the next lookup does not find them.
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
		// Response must hold a String, or the cast throws ClassCastException.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired set the row is updated in place, otherwise inserted.
		if(this.myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}	
	}
	
	/**
	 * With no Looper given it binds to the constructing thread's Looper, so that thread must have
	 * one.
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
	 * obj carries the httptaskresult and arg1 selects the callback; other arg1 values are ignored.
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
