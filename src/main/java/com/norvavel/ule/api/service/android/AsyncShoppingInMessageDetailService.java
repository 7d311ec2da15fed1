/*
 * Fetches a message detail asynchronously on Android, with results cached in memory and in a
 * database. execute launches a runablehttptask4ule that sends its events to the Handler _hd, which
 * maps them onto Start, Progress, Error and Complete. getCache answers from memory, then from the
 * database, and saveToCache writes both. Errors are retried after _delay while _count remains,
 * through a message that calls getData.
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
import com.norvavel.ule.api.service.ShoppingInMessageDetailService;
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

public class AsyncShoppingInMessageDetailService extends ShoppingInMessageDetailService{
	private final static String TAG="AsyncShoppingInMessageDetailService";

	public AsyncShoppingInMessageDetailService(String Server, AppInfo app,UserInfo user, DeviceInfo device, String clm_id,String market_id, String base_info,String msg_id, String user_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, msg_id, user_id);
	}
	
	@Override
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task=new runablehttptask4ule(this.getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Error(httptaskresult result) {
		// A retry costs one unit of _count, so the request is repeated at most as many times as
		// _count held when errors began.
		if(_retryAble&&_count>0){
			_count--;
			// The one-shot Timer only posts TASK_RETY_MSG, which moves getData onto _hd's thread.
			// Cancelling afterwards releases the timer's background thread.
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
					}
					timer.cancel();
				}}, _delay);
		}else{
			// Unlike the other paths, Failure is sent whenever a listener exists, whatever
			// myExpired holds.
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
				String expired=keys.iterator().next();
				httptaskresult tempResult=temp.get(expired);
				if (tempResult!=null) {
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
	 * Returns false when no row exists or the row is expired, and an expired row is deleted.
	 * Otherwise the rebuilt result goes to Complete and is copied into memory.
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
				// The superclass call keeps the write in memory and avoids storing the same row
				// again.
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
	
	/**
	 * Response must be a String for the cast to succeed. The row is keyed by the inherited key and
	 * carries the result's metadata.
	 */
	private void saveToDb(long expired,httptaskresult data){
		CacheDatabaseObj obj=new CacheDatabaseObj();
		obj.data=(String)data.Response;
		obj.key=key;
		obj.expired=expired;
		obj.ret_code=data.responseCode;
		obj.msg=data.Message;
		obj.length=data.contentLength;
		obj.type=data.contentType;
		obj.encode=data.contentEncode;
		// When myExpired is set, update overwrites the row; otherwise put inserts a new one.
		if(myExpired)
			DataDbCacheProvider.update(obj);
		else
			DataDbCacheProvider.put(obj);
	}
	
	/**
	 * The no-argument constructor ties this Handler to the Looper of the thread creating the
	 * service, so that thread needs one; all retries and task events run there.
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
		// arg1 chooses among the four callbacks with the result from message.obj, and other values
		// are ignored.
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
