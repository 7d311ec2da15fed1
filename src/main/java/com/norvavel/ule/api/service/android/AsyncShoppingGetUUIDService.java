/*
 * Runs the inherited UUID request asynchronously on Android, with its cache setting read from a
 * bundled properties file. execute starts a runablehttptask4ule that reports through the _hd
 * Handler, and OnHttpTaskEvent routes each event to Start, Progress, Complete or Error. Error
 * schedules a delayed retry through the handler, or reports to the UUID listener only when
 * myExpired is false. Lookups check memory, then the database, and results are saved to both.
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
import com.norvavel.ule.api.service.ShoppingGetUUIDService;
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

public class AsyncShoppingGetUUIDService extends ShoppingGetUUIDService
{
	private static final String TAG = "AsyncShoppingGetUUIDService";
	
	public AsyncShoppingGetUUIDService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String base_info, String name, String clm_id, String market_id) {
		super(Server, app, user, device, base_info, name, clm_id, market_id);
	}
	@Override
	protected void setCacheByProperties(){
		Properties p = new Properties();
		// The properties are read as a classpath resource rather than a file path.
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
		try
		{
			p.load(is);
		}
		catch (IOException e)
		{
			// A read failure is only printed, and the default below then applies.
			e.printStackTrace();
		}
		finally
		{
			if (is != null) {
				// The stream is closed in finally so it is released whether or not loading
				// succeeded.
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		// The setting is keyed by this class's fully qualified name, and "0#-1#0" is used when
		// that key is absent.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}
	@Override
	protected void execute(Configitem config)
	{
		try
		{
			// The task gets _hd so its events return as messages for OnHttpTaskEvent.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		}
		catch (httptaskException e)
		{
			// A failed task start is only printed; no listener hears of it.
			e.printStackTrace();
		}
	}
	@Override
	public void Error(httptaskresult result)
	{
		// One retry is used per error while _count stays positive; starting from _count 2 with no
		// reset in between, the third error stops retrying.
		if(_retryAble == true && _count > 0){
			_count--;
			//使用Timer完成定时操作
			final Timer tm = new Timer();
			// The timer thread only posts TASK_RETY_MSG; getData then runs on the handler's
			// thread.
			tm.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						//给_hd发消息
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch (Exception e) {
						e.printStackTrace();
					}
					// Outside the try, so the Timer is cancelled even after a caught Exception.
					tm.cancel();
				}
			}, _delay); //指定次任务延迟多久执行
		}else if(_getUUIDLinstener != null && myExpired == false){
			// Failure is reported only when no retry is left and myExpired is false; otherwise the
			// error ends here with no callback.
			_getUUIDLinstener.Failure(result);
	    }
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp= DataMemoryCacheProvider.get(key);
			if(temp != null){
				Set<String> keys=temp.keySet();
				// The memory map holds one expiry string as its key, and only the first key is
				// used.
				String expired=keys.iterator().next();
				httptaskresult tempResult=temp.get(expired);
				if(tempResult!=null){
					if (isExpired(expired))
					{
						// A stale memory entry is dropped and the database is consulted next.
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
			// Any exception, such as one from an empty map, falls back to the database.
			e.printStackTrace();
		}
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config,obj.data);	
			tempResult.contentEncode=obj.encode;
			tempResult.contentLength=obj.length;
			tempResult.contentType=obj.type;
			tempResult.responseCode=obj.ret_code;
			tempResult.Message=obj.msg;
			// The long expiry from the row is compared with the same string check used for memory
			// entries.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Only memory is refilled; this class's saveToCache would write the row back to
				// the database too.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired,
			httptaskresult data) {
		// Every save goes to memory through the superclass and then to the database.
		super.saveToCache(expired,data);
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired,
			httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// A response that is not a String makes this cast throw ClassCastException.
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code=data.responseCode;
		obj.msg=data.Message;
		obj.length=data.contentLength;
		obj.type=data.contentType;
		obj.encode=data.contentEncode;
		// update is used when myExpired is true, and put otherwise.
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

		// The Handler binds to the Looper of the thread that constructs the service, so
		// construction needs such a thread.
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					// Retries rerun the request through getData, and exceptions are printed so
					// they stay inside handleMessage.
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
	 * arg1 selects the event and obj carries the result; unmatched kinds are ignored.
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
			Error(result);
			break;
		default:
			break;
		}

	}
}
