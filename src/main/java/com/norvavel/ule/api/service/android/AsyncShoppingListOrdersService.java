/*
 * Gives the inherited service Android execution and a two-level cache. getCache looks in memory
 * first and then in the database, handing any unexpired hit to Complete, while saveToCache writes
 * both layers. execute starts a runablehttptask4ule that posts its events to _hd, which turns them
 * into Start, Progress, Error or Complete calls on the handler's thread. Error either schedules a
 * retry that comes back through _hd as getData, or reports Failure once the inherited retry count
 * is spent.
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
import com.norvavel.ule.api.service.ShoppingListOrdersService;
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

public class AsyncShoppingListOrdersService extends
		ShoppingListOrdersService {

	private static final String TAG = "AsyncShoppingListOrdersService";
	
	public AsyncShoppingListOrdersService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, int start_index, int page_size,
			String co_order_status, String dlo_order_status) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				start_index, page_size, co_order_status, dlo_order_status);
	}
	
	public AsyncShoppingListOrdersService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, int start_index, int page_size,
			String co_order_status, String dlo_order_status,String ship_item_notify_email) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,
				start_index, page_size, co_order_status, dlo_order_status,ship_item_notify_email);
	}

	@Override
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
		// The lookup key is the runtime class name, and when that key is absent the default string
		// is stored in the inherited cache field instead.
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}
	@Override
	protected void execute(Configitem config) {
		try {
			// If building or starting the task throws httptaskException, it is only printed, so no
			// event reaches _hd for this request.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}	
	@Override
	public void Error(httptaskresult result) {
		// With _count at 2, the first two errors each schedule a retry and decrement it, and the
		// third error goes to the Failure branch.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer _timer = new Timer();
			// The TimerTask runs on the Timer's own thread, so it only posts a message and getData
			// runs later on the thread that owns _hd.
			_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cancelling in finally ends the timer thread after its single run; it
						// does not stop the task already running.
						_timer.cancel();
					}
				}
			}, _delay);
		} else {
			// While myExpired is set, a spent retry count is not reported to the listener.
			if (serviceLinstener != null && !myExpired){
				serviceLinstener.Failure(result);
			}

		}
	}
	
	@Override
	protected boolean getCache(String key){
		try{
			// Each memory entry maps an expiry string to one result and only the first key is
			// read; an empty map makes next() throw, and the catch sends the lookup to the
			// database.
			HashMap<String,httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){//memory cache data is expired
						// The stale memory entry is removed before the database is asked, so later
						// lookups skip it.
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
					UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					// True means the result was already delivered through Complete.
					return true;
				}else{
					return getFromDb(key);
				}
			}else{
				return getFromDb(key);
			}
		}catch(Exception e){
			e.printStackTrace();
			return getFromDb(key);
		}
		
	}
	
	/**
	 * Returns false both when no row exists and when the row's expiry has passed, deleting the row
	 * in the second case.
	 */
	private boolean getFromDb(String key){
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(isExpired(String.valueOf(obj.expired))){//db cache data is expired
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The superclass saveToCache is called instead of this override so memory is refilled
			// without writing the same row back to the database.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}else{
			return false;
		}
	}
	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired, httptaskresult data){
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast requires the response to be a String or null.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired set the stored row is updated; otherwise a new row is put.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}else{
			DataDbCacheProvider.put(obj);
		}
	}
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that runs this field
	 * initialiser, so the service must be constructed on a thread that has one.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Retry messages rerun getData, task events are routed by arg1, and any other what
			// value is ignored.
			if (message.what == TASK_RETY_MSG) {
				try {
					
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};
	
	public Handler GetHttpTaskHandler() {
		return _hd;
	}
	
	/**
	 * message.obj must hold an httptaskresult; an arg1 matching no case is dropped.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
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
