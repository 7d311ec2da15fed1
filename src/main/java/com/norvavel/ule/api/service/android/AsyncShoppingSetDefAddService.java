/*
 * Sends the inherited request through a runablehttptask4ule built from the executor, the Handler
 * below and the Configitem, and handles the task's events as they arrive on that Handler. An error
 * is retried after _delay while _retryAble holds and _count is above zero; once retries run out,
 * the listener gets Failure. getCache checks DataMemoryCacheProvider first and then
 * DataDbCacheProvider, removing expired entries as it goes, and saveToCache writes to both. The
 * cache settings string comes from a bundled properties file, keyed by the class name.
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
import com.norvavel.ule.api.service.ShoppingSetDefAddService;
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

public class AsyncShoppingSetDefAddService extends ShoppingSetDefAddService {
	private static final String TAG="AsyncShoppingSetDefAddService";
	
	public AsyncShoppingSetDefAddService(String Server,
			AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, String address_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				address_id);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// Reads /assets/uleapi.properties from the class path; a read failure is only printed and
		// leaves p empty.
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		// The key is the fully qualified class name, so each subclass has its own entry; if there
		// is no entry, the fixed default string is used.
		cache=p.getProperty(getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config) {
		try {
			// The task is given _hd, so its events come back as messages handled below; if
			// building the task throws, the exception is only printed and no listener callback
			// follows.
			runablehttptask4ule task=new runablehttptask4ule(getExcecutor(),GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void Error(httptaskresult result) {
		// Each error uses up one retry: with _count at 2, the first two errors schedule retries
		// and the third reaches the listener.
		if(_retryAble&&_count>0){
			_count--;
			// schedule a retry through the handler after the configured delay
			final Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling the one-shot Timer ends its thread; the retry is posted to _hd so
					// that getData runs on the Handler's thread, not the Timer's.
					timer.cancel();
					try{
						Message msg=_hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}, _delay);
		}else{
			// While myExpired is set, the failure is not reported.
			if(serviceLinstener!=null&&!myExpired){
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
				// A memory entry maps an expiry string to a result; only its first key is read and
				// checked.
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
		// Reached when there is no memory entry, its result is null, or the lookup threw.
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
			// An expired row is deleted and false is returned, so no cached result is delivered.
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
			}else{
				UleLog.info(TAG,"GET data from database cache");
				Complete(tempResult);
				// Calls the parent's saveToCache rather than this override, so the row refills the
				// memory cache without being written back to the database.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		// The parent stores the fresh result in memory, then it is kept as a database row under
		// the current key.
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj=new CacheDatabaseObj();
		// Response must be a String here, or the cast throws ClassCastException.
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
		// that constructed this service, and that thread must have one.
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
		// arg1 holds the BseHttpTask event type; any other value is ignored.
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
