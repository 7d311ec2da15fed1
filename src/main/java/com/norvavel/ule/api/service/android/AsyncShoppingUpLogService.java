/*
 * Sends this service's HTTP request on an executor and routes the task's events back through one
 * Handler, which turns them into Start, Progress, Error and Complete callbacks. Lookups try
 * DataMemoryCacheProvider first, then DataDbCacheProvider, and a database hit is handed back to
 * the parent's saveToCache; new results are saved through both the parent and the database. Errors
 * can trigger delayed retries that post a message to the same Handler, which calls getData again.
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
import com.norvavel.ule.api.service.ShoppingUpLogService;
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

public class AsyncShoppingUpLogService extends ShoppingUpLogService {

	private final static String TAG = "AsyncShoppingUpLogService";
	
	public AsyncShoppingUpLogService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String parent, String uuid, String current, String push) {
		super(Server, app, user, device, clm_id, market_id, base_info, parent, uuid, current, push);
	}
	
	/**
	 * Looks up this class's full name in the uleapi.properties resource, falling back to "0#-1#0"
	 * when the key is absent or loading threw IOException.
	 */
	protected void setCacheByProperties(){
		Properties p = new Properties();
		InputStream is=this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}
	
	
	@Override
	protected void execute(Configitem config) {
		try {
			// On httptaskException the error is only printed; no listener callback follows.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {			
			e.printStackTrace();
		}		
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error spends one retry: with _count at 2, two errors schedule retries and the third
		// reaches Failure.
		if(this._retryAble && this._count>0){
			this._count--;
			// One-shot Timer per retry; cancelling it inside run stops its thread once this task
			// ends, and sending the message moves getData onto the Handler's thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {			
					timer.cancel();
					try{
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}, this._delay);
		}else{	
			// Failure is reported only with a listener set and myExpired false.
			if(this.serviceLinstener != null && !myExpired){
				this.serviceLinstener.Failure(result);
			}
		}				
	}

	
	@Override
	protected boolean getCache(String key) {
		try{
			// The entry maps an expiry string to the result and only the first key is read; an
			// empty map throws in next(), which the catch turns into a database lookup.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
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
	 * An expired row is deleted and false returned; a live row goes to Complete and then only to
	 * the parent's saveToCache, so the database is not rewritten.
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
		// Response must be a String here or the cast throws ClassCastException.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired picks updating the existing row over inserting a new one.
		if(this.myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}		
	}
	
	/**
	 * Built without a Looper, so it binds to the constructing thread's Looper; other message codes
	 * are ignored.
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
	 * arg1 picks the callback; unknown values do nothing.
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
