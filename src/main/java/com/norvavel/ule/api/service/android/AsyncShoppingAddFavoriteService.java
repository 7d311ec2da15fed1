/*
 * Adds an item to favorites asynchronously, trying the memory cache and then the database cache
 * before sending a request. On a cache miss, execute starts a runablehttptask4ule tied to the
 * Handler _hd, and OnHttpTaskEvent turns its events into Complete, Start, Error or Progress calls.
 * saveToCache writes each fresh result to both cache levels, and Error reposts getData through _hd
 * after a delay while retries remain.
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
import com.norvavel.ule.api.service.ShoppingAddFavoriteService;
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

/**
 * 添加喜欢接口<br /><br />
 * @see ShoppingAddFavoriteService
 */
public class AsyncShoppingAddFavoriteService extends ShoppingAddFavoriteService {

	private final static String TAG = "AsyncShoppingAddFavoriteService";
	
	public AsyncShoppingAddFavoriteService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info, String usr_id,
			String list_id, String item_id, String session_id) {
		super(Server, app, user, device, clm_id, market_id, base_info,  usr_id,
				list_id, item_id, session_id);
	}

	/**
	 * The cache setting is read under this class's fully qualified name, falling back to the
	 * default string when the key is absent or an IOException occurs.
	 */
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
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
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}
	
	/**
	 * The executor and _hd are passed together so task events come back on the Handler's thread;
	 * an httptaskException is printed and nothing else happens.
	 */
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(),this.GetHttpTaskHandler(), config );
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	public void Error(httptaskresult result) {
		// Each error spends one retry; for _count 1, the first error schedules a rerun after
		// _delay milliseconds and the next error reports Failure.
		if(this._retryAble && this._count >0) {
			this._count--;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                public void run(){
                	 // Cancelling first stops the Timer's thread after this one-shot run.
                	 timer.cancel();
                	 try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG); 						
						_hd.sendMessage(msg);						
						} catch (Exception e) {
							e.printStackTrace();
						}
                }
            
            }, this._delay);//delay
		}else{
			// No Failure callback is made when myExpired is true or no listener is set.
			if(this.serviceLinstener!=null && this.myExpired==false)
				this.serviceLinstener.Failure(result);
		}
	}
	
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp != null) {
				Set<String> keys = temp.keySet();
				// The memory entry is keyed by its expiry string, and only its first key is used.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// Expired memory data is removed before falling back to the database; a null
					// result or any exception also ends in the database lookup.
					if (this.isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// The long expiry is checked as a string, matching the memory path; expired rows are
			// deleted and false is returned.
			if (this.isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Calling super puts the hit back into memory only, without rewriting the database
				// row.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}
	
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	/**
	 * Builds a row from the result under the current key; Response must be a String for the cast.
	 */
	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.data = (String)data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// An existing row is updated when myExpired is set; otherwise a new row is put.
		if(this.myExpired) {
			DataDbCacheProvider.update(obj);
		} else
			DataDbCacheProvider.put(obj);
	}
	
	/**
	 * A field-initialized Handler with no Looper argument uses the constructing thread's Looper,
	 * where retries and task events are then handled.
	 */
	private Handler _hd = new Handler(){
		public void handleMessage(Message message){
			super.handleMessage(message);
			if(message.what == TASK_RETY_MSG) {
				try {
					getData();					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(message.what == BseHttpTask.MSG_HTTPTASK_EVENT) //http task handle
				OnHttpTaskEvent(message);
		}
	};
	
	public Handler GetHttpTaskHandler() {
		return this._hd;
	}
	
	private void OnHttpTaskEvent(Message message){
	    httptaskresult result = (httptaskresult)message.obj;
		// Any event kind other than the four cases is ignored.
		switch(message.arg1){
			case BseHttpTask.EVENT_COMPLETE:
				 this.Complete(result);
				 break;
			case BseHttpTask.EVENT_START:
				 this.Start(result);
				 break;
			case BseHttpTask.EVENT_ERROR:
				 this.Error(result);
				 break;
			case BseHttpTask.EVENT_PROGRESS:
				this.Progress(result);
				break;				 
		}
	}
}
