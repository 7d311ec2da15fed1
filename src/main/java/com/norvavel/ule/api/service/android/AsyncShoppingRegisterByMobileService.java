/*
 * Runs the inherited registration request on a background task and layers a database cache under
 * the inherited memory cache, with its cache setting taken from a properties resource. execute
 * hands the task the handler _hd, through which results, errors, start and progress events return
 * on the handler's thread. Error then chooses between a timed retry, sent back through _hd, and
 * reporting the failure. Cached reads go to memory first and then the database, and writes go to
 * both.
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
import com.norvavel.ule.api.service.ShoppingRegisterByMobileService;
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

/*
 * 手机用户快速注册接口
 */
public class AsyncShoppingRegisterByMobileService extends
		ShoppingRegisterByMobileService {

	private final static String TAG = "AsyncShoppingRegisterByMobileService";
	public AsyncShoppingRegisterByMobileService(String Server, AppInfo app,
			UserInfo user,DeviceInfo device, String clm_id, String market_id,
			String base_info, MobileRegisterInfo regster_info) {
		super(Server, app, user,device, clm_id, market_id, base_info, regster_info);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The resource is read from the classpath, and the entry below is keyed by this class's
		// fully qualified name.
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
		// The default string applies whenever the file has no entry for this class.
		this.cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}
	
	@Override
	protected void  execute(Configitem config){
		try {
			// The task reports back through _hd; an httptaskException here is printed and no
			// request starts.
			runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void Error(httptaskresult result) {
		if(_retryAble && _count>0){
			_count--;
			// retry the request after the configured delay
			final Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask() {  
				@Override
				public void run() {	  
					// Cancelling the timer from its own task ends the timer thread after this one
					// run without stopping the run itself.
					timer.cancel();
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					}
					catch (Exception e) {
						e.printStackTrace();
					}			
				}
			}, _delay);

		}else{
			if (this.serviceLinstener != null ) 
			{	
				// No failure reaches the listener while myExpired is true, and none at all when no
				// listener is set.
				if(!myExpired) this.serviceLinstener.Failure(result);
			}		
		}
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();// 获得Map的key
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// An expired memory entry is removed and the database is still tried, so a
					// fresh row there can answer.
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						this.Complete(tempResult);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached when the memory entry's result is null or the lookup threw.
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null) {
			httptaskresult tempResult = new httptaskresult(this.config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// The expiry is stored as a long and turned into a string to match the form isExpired
			// gets from the memory map key.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG,"GET data from database cache");
				this.Complete(tempResult);
				// super.saveToCache skips this class's override, so a database hit refreshes
				// memory without rewriting the database row.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}		
		} else {
			return false;	
		}			
	}
	
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response must be a String; the cast throws ClassCastException otherwise.
		obj.data = (String)data.Response;
		obj.key = this.key; 
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		if(myExpired)  {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}
	
	// 2046: start request, 100: http task callback
	private Handler _hd = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Retry messages rerun getData on this handler's thread; exceptions from it are
			// printed and dropped.
			if(message.what == TASK_RETY_MSG){
				try {
					getData();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else if(message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};
	public Handler GetHttpTaskHandler() {
		return _hd;
	}	

	private void OnHttpTaskEvent(Message message) {
		 httptaskresult result = (httptaskresult) message.obj;
	        final int event = message.arg1;
	        switch( event )
	        {
	            case BseHttpTask.EVENT_COMPLETE:
	            	Complete(result);
	                break;
	            case BseHttpTask.EVENT_ERROR:
	            	Error(result);
	                break;
	            case BseHttpTask.EVENT_START:
	            	Start(result);
	                break;
	            case BseHttpTask.EVENT_PROGRESS:   
	            	Progress(result);
	                break;    
	        }
	}



}
