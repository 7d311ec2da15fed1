/*
 * Adapts its base service to Android: requests run asynchronously and results are cached in memory
 * and in a database. execute starts a runablehttptask4ule that posts its events to the Handler
 * _hd, which routes them to Start, Progress, Error or Complete. Error retries through a Timer that
 * posts back to _hd while the retry count lasts, and only then calls the listener's Failure.
 * getCache tries memory, then the database, and saveToCache writes the base cache and then the
 * database.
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
import com.norvavel.ule.api.service.MobileChargeCreateOrderService;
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
 * 话费充值提交订单服务 回调类
 * 其中包括服务的启动、失败、成功、更新回调
 *
 */
public class AsyncMobileChargeCreateOrderService extends MobileChargeCreateOrderService{

	private final static String TAG = "AsyncMobileChargeCreateOrderService";
	
	/**
	 * 构造函数
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param mobile
	 * @param coupon_code
	 * @param amount
	 * @param user_id
	 * @param prd_category
	 * @param channel
	 */
    public AsyncMobileChargeCreateOrderService(String Server, AppInfo app,
            UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String mobile, String coupon_code,
            String amount, String user_id, String prd_category, String channel) {
        super(Server, app, user, device, clm_id, market_id, base_info, mobile,
                coupon_code, amount, user_id, prd_category, channel);
    }

	/**
	 * 构造函数
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param mobile
	 * @param coupon_code
	 * @param amount
	 * @param user_id
	 * @param prd_category
	 * @param channel
	 * @param device_token
	 */
    public AsyncMobileChargeCreateOrderService(String Server, AppInfo app, 
            UserInfo user, DeviceInfo device, String clm_id, String market_id, 
            String base_info, String mobile, String coupon_code, String amount,
            String user_id, String prd_category, String channel, String device_token) {

        super(Server, app, user, device, clm_id, market_id, base_info, mobile,
                coupon_code, amount, user_id, prd_category, channel, device_token);
    }
	
	@Override
	protected void setCacheByProperties() {
		// Loads the cache setting from /assets/uleapi.properties on the classpath, keyed by the
		// fully qualified class name; if the key is absent or load throws an IOException, cache
		// falls back to "0#-1#0".
		Properties p = new Properties();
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
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config){
		runablehttptask4ule task;
		try {
			// Each call builds a new task that posts its events to _hd. If construction throws
			// httptaskException it is only printed, and no callback follows from here.
			task = new runablehttptask4ule(this.getExcecutor(),this.GetHttpTaskHandler(),config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Retries while _retryAble holds and _count is positive. With _count at 2, the first two
		// errors each schedule a retry (2 to 1, then 1 to 0) and the third reaches Failure.
		if(this._retryAble&&this._count>0){
			this._count--;
			// One-shot timer: after _delay milliseconds the task cancels the timer, ending its
			// thread, and posts TASK_RETY_MSG so getData runs on _hd's thread instead of the timer
			// thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel();
					try {
						Message msg=_hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {e.printStackTrace();}
				}
			},this._delay);
		}else{
			if(this.serviceLinstener!=null&&!this.myExpired)
				this.serviceLinstener.Failure(result);
		}
	}
	
	@Override
	protected boolean getCache(String key) {
		try {
			// A memory entry maps an expiry string to the result, and only the first key is read.
			// An empty map makes next() throw, which the catch turns into a database lookup.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if(temp!=null){
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if(tempResult!=null){
					if(isExpired(expired)){
						DataMemoryCacheProvider.remove(key);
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
		return getFromDb(key);
	}
	
	private boolean getFromDb(String key){
		// Rebuilds a result from the stored row with the current config, then checks the row's
		// expiry; an expired row is deleted and false is returned with no callback.
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if(obj!=null){
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			if(isExpired(String.valueOf(obj.expired))){
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// Calls the base saveToCache, not this class's override, so the row just read is not
			// written back by saveToDb.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}
		return false;
	}
	
	@Override
	protected void saveToCache(long expired,httptaskresult data){
		super.saveToCache(expired, data);
		saveToDb(expired,data);
	}
	
	private void saveToDb(long expired,httptaskresult data){
		CacheDatabaseObj dbobj = new CacheDatabaseObj();
		// Response must be a String or null or this cast throws; the row is stored under the key
		// field, not a parameter.
		dbobj.data = (String)data.Response;
		dbobj.key=key;
		dbobj.expired = expired;
		dbobj.ret_code=data.responseCode;
		dbobj.msg=data.Message;
		dbobj.length=data.contentLength;
		dbobj.type=data.contentType;
		dbobj.encode=data.contentEncode;
		if(this.myExpired)
			DataDbCacheProvider.update(dbobj);
		else
			DataDbCacheProvider.put(dbobj);
	}
	
	//匿名内部类
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// _hd is a field built with the no-argument Handler constructor, so messages run on
			// the Looper of the thread that created the service. Any other what value is ignored.
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {e.printStackTrace();}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}
	
	//定义回调方法
	private void OnHttpTaskEvent(Message message) {
		// message.obj must be an httptaskresult. An unknown arg1 does nothing, and EVENT_ERROR
		// goes to the Error override, so task failures pass through the retry rule.
		httptaskresult result = (httptaskresult) message.obj;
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
