/*
 * Runs the inherited special-zone request asynchronously on Android and adds delayed retries and a
 * two-level cache around it. execute passes the request config to a runablehttptask4ule that
 * reports back through the _hd Handler, and OnHttpTaskEvent routes each event to Start, Progress,
 * Complete or Error. Error either schedules a retry message, which makes the handler call getData
 * again, or hands the result to the listener. Lookups try the memory cache first and then the
 * database, and new results are written to both.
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
import com.norvavel.ule.api.service.ShoppingGetSpecialZoneService;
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

public class AsyncShoppingGetSpecialZoneService extends ShoppingGetSpecialZoneService
{
	private static final String TAG = "AsyncShoppingGetSpecialZoneService";
	
	public AsyncShoppingGetSpecialZoneService(String Server, AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info){
		super(Server,app,user,device,clm_id,market_id,base_info);
	}

	@Override
	protected void execute(Configitem config)
	{
		try
		{
			// The task gets _hd so its events can arrive as MSG_HTTPTASK_EVENT messages, which the
			// handler below dispatches.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		}
		catch (httptaskException e)
		{
			// If building or starting the task fails, the exception is only printed and no
			// listener is told.
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result)
	{
		// Each error uses up one retry while _count is positive; starting from _count 2 with no
		// reset in between, the first two errors schedule retries and the third goes to Failure.
		if(_retryAble == true && _count > 0){
			_count--;
			//使用Timer完成定时操作
			final Timer tm = new Timer();
			// The TimerTask runs on the Timer's own thread, so it posts a message instead of
			// calling getData directly, and the retry then runs on the handler's thread.
			tm.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						//给_hd发消息
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cancelling ends this one-shot Timer's thread whether or not sending the
						// message threw.
						tm.cancel();
					}
				}
			}, _delay); //指定次任务延迟多久执行
		}else if(serviceLinstener != null){
			// Reached when retries are off or used up; with no listener set the error is dropped.
			serviceLinstener.Failure(result);
	    }
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			// The memory entry maps an expiry string to the result, and only the first key is
			// read.
			HashMap<String, httptaskresult> temp= DataMemoryCacheProvider.get(key);
			if(temp != null){
				Set<String> keys=temp.keySet();
				String expired=keys.iterator().next();
				httptaskresult tempResult=temp.get(expired);
				if(tempResult!=null){
					// An expired memory entry is evicted and the database is tried next, so a live
					// database row can still answer.
					if (isExpired(expired))
					{
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		} catch ( Exception e) {
			// Any exception, such as NoSuchElementException from an empty map, also falls through
			// to the database lookup.
			e.printStackTrace();
		}
		return getFromDb(key);
	}
	/**
	 * get the caching data from database,and hit the database cache ,passed the data to caching memory
	 * @param key
	 */
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config,obj.data);	
			tempResult.contentEncode=obj.encode;
			tempResult.contentLength=obj.length;
			tempResult.contentType=obj.type;
			tempResult.responseCode=obj.ret_code;
			tempResult.Message=obj.msg;
			// The stored long expiry is turned into a string so the same isExpired check used for
			// memory entries applies.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The superclass version copies the row into memory only; this class's own
				// saveToCache would also write the same row back to the database.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired,
			httptaskresult data) {
		// Memory is written first and then the database, so both levels hold the same expiry.
		super.saveToCache(expired,data);
		saveToDb(expired, data);
	}
	/**
	 * save data to database from memory
	 * @param expired
	 * @param data
	 */
	private void saveToDb(long expired,
			httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response has to be a String, because any other type makes this cast throw
		// ClassCastException.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code=data.responseCode;
		obj.msg=data.Message;
		obj.length=data.contentLength;
		obj.type=data.contentType;
		obj.encode=data.contentEncode;
		// When myExpired is true the row is written with update, and otherwise it is written with
		// put.
		if(myExpired==true){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	/**
	 * @category Initialization The Handler
	 */
	private Handler _hd = new Handler() {

		// A Handler built with no Looper argument binds to the Looper of the thread that creates
		// the service, so the service needs to be created on a thread with a Looper, and all
		// handling runs there.
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					// A retry runs the whole request again through getData; exceptions are printed
					// so they don't leave handleMessage.
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}
	
	/**
	 * arg1 carries the event kind and obj the result; an unknown kind is ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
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
			// Errors re-enter Error, which may schedule another retry while _count lasts.
			Error(result);
			break;
		default:
			break;
		}

	}
}
