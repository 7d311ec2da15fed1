/*
 * Runs a pay-code request for a user's bank card and amount off the calling thread, sending each
 * task event back through a Handler to the inherited callbacks. A lookup checks the memory cache,
 * then the database cache, and delivers a hit through Complete. A save writes to memory and then
 * to the database. The cache setting is read from a bundled properties file under this class's
 * name, and the key comes from the inherited getCacheConfig. Errors are retried by a delayed
 * message that re-enters getData, until the retry count is used up.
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
import com.norvavel.ule.api.service.ShoppingPayCodeBankCardService;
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

public class AsyncShoppingPayCodeBankCardService extends ShoppingPayCodeBankCardService{
	private static final String TAG = "AsyncShoppingPayCodeBankCardService";
	
	public AsyncShoppingPayCodeBankCardService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String card_id, String amount) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, card_id,
	amount);
	}

	/**
	 * 获取接口的缓存设置
	 * 默认不缓存,如果需要缓存,首先在uleapi.properties文件配置缓存参数
	 */
	protected void setCacheByProperties(){
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The null check avoids a NullPointerException when closing a stream that was
				// never found.
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The class's fully qualified name is the property key. The default applies when the key
		// is missing or loading failed with an IOException.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			// Handing over this service's Handler makes the task's events arrive on that Handler's
			// thread.
			task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Error(httptaskresult result) {
		// Retries are counted down. For example, with _count 3 three errors are retried and the
		// fourth becomes a Failure.
		if(_retryAble && _count > 0){
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The timer cancels itself first, so its thread ends after this one firing.
					timer.cancel();
					try {
						// 2046: retry request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
		        		// Sending a message runs getData on the Handler's thread rather than on
		        		// the timer thread.
		        		_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		}else{
			// Failure is not reported while myExpired is set.
			if(serviceLinstener != null && !myExpired){
				serviceLinstener.Failure(result);
			}
		}
	}
	
	/**
	 * 从内存缓存里面获取数据
	 */
	protected boolean getCache(String key){
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp != null){
				Set<String> keys = temp.keySet();
				// The memory entry is keyed by its expiry string, and only the first key is read.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult != null){
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
						// An expired memory entry is evicted, then the database tier is tried.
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
		// Misses, null results and exceptions all fall through to the database.
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj != null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// An expired database row is deleted and reported as a miss.
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Calls the parent directly to refill memory without writing the same row back to the
			// database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}
	
	/**
	 * 保存数据到内存和DB缓存中
	 * @param expired
	 * @param data
	 */
	protected void saveToCache(long expired, httptaskresult data){
		// Memory first, then the database, both with the same expiry.
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Assumes a String response body; another type throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired selects update over put for this key's row.
		if(myExpired){
    		DataDbCacheProvider.update(obj);
    	}else{
    		DataDbCacheProvider.put(obj);
    	}
	}
	
	/**
	 * Bound to the Looper of the thread constructing this service.
	 */
	private Handler _hd = new Handler(){

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
			if(message.what == TASK_RETY_MSG){
				try {
					// The retry reruns the full request. A thrown exception is only logged.
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			if(message.what == BseHttpTask.MSG_HTTPTASK_EVENT){
				OnHttpTaskEvent(message);
			}
		}	
	};
	public Handler GetHttpTaskHandler(){
		return _hd;
	}
	private void OnHttpTaskEvent(Message message){		
		// The result travels in message.obj, and the switch ignores unmatched event kinds.
		httptaskresult result = (com.norvavel.ule.api.httptaskresult) message.obj;
		// arg1: 2 start, 3 progress, 4 error, 5 complete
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
