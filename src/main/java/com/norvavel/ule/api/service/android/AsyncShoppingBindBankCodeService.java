/*
 * Runs the bind-bank-card code request asynchronously on Android with a memory cache backed by a
 * database cache. The cache setting is read from the uleapi.properties resource under this class's
 * name. execute starts a runablehttptask4ule whose events come back through the _hd Handler and
 * are routed to Start, Progress, Error or Complete. Error may post a delayed retry to the same
 * Handler, which calls getData again. getCache looks in memory before the database, and
 * saveToCache writes both.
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
import com.norvavel.ule.api.service.ShoppingBindBankCodeService;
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

public class AsyncShoppingBindBankCodeService extends ShoppingBindBankCodeService {
    
    private static final String TAG = "AsyncShoppingBindBankCodeService";

    public AsyncShoppingBindBankCodeService(String Server,
			AppInfo app,
			UserInfo user,
			DeviceInfo device,
			String clm_id,
			String market_id,
			String base_info,
	        ShoppingBindBankCodeService.BindBanckCardInfo info) {
		super(Server, app, user, device, clm_id, market_id, base_info, info);
	}
	

    /**
     * Missing entries, or a load that fails with IOException, leave cache at the default string.
     */
    @Override
    protected void setCacheByProperties() {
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
    
	/**
	 * If the task cannot be started, the exception is printed and the request ends without any
	 * callback.
	 */
	protected void execute(Configitem config){
		try {
            runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(),
                    GetHttpTaskHandler(), config);
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * While _retryAble is set, each error spends one of _count tries, so _count 3 allows three
	 * retries before Failure. After they are exhausted, Failure is withheld while myExpired is
	 * set.
	 */
	public void Error(httptaskresult result) {

        if (_retryAble && _count > 0) {
            _count--;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling first still lets this run finish, and the Timer thread ends after
                    // it, so each retry uses a fresh one-shot Timer.
                    timer.cancel();
                    try {
                        Message msg = _hd
                                .obtainMessage(TASK_RETY_MSG);
                        _hd.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, _delay);
        } else {
            if (serviceLinstener != null && !myExpired)
                serviceLinstener.Failure(result);
        }
    }
	
    /**
     * Returns true after a cached result is handed to Complete. The memory entry holds an expiry
     * string per result and only its first key is checked; an empty map throws
     * NoSuchElementException, which is caught below, so the database is tried.
     */
    @Override
    protected boolean getCache(String key) {
        try {
            HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
                    .get(key);

            if (temp != null) {
                Set<String> keys = temp.keySet();
                String expired = keys.iterator().next();
                httptaskresult tempResult = temp.get(expired);

                if (tempResult != null) {
                    // 判断缓存是否过期
                    if (isExpired(expired)) {// 已过期,删除以前缓存
                        DataMemoryCacheProvider.remove(key);
                        // 数据库缓存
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
        // 数据库缓存
        return getFromDb(key);
    }

    /**
     * A stale row is deleted and false is returned. A live one is delivered and copied back to
     * memory via the parent, which avoids a second database write.
     */
    private boolean getFromDb(String key) {
        CacheDatabaseObj obj = DataDbCacheProvider.get(key);
        if (obj != null) {
            httptaskresult tempResult = new httptaskresult(config, obj.data);
            tempResult.contentEncode = obj.encode;
            tempResult.contentLength = obj.length;
            tempResult.contentType = obj.type;
            tempResult.responseCode = obj.ret_code;
            tempResult.Message = obj.msg;

            // 判断缓存是否过期
            if (isExpired(String.valueOf(obj.expired))) {// 已过期,删除数据库以前缓存
                DataDbCacheProvider.remove(key);
                return false;
            }

            UleLog.info(TAG, "GET data from database cache");
            Complete(tempResult);
            
            // 保存到内存中
            super.saveToCache(obj.expired, tempResult);

            return true;
        }
        return false;
    }
	
	protected void saveToCache(long expired, httptaskresult data){
	    super.saveToCache(expired, data);
	    
	    // 保存到数据库中
        saveToDb(expired, data);
	}
	
	/**
	 * The row is keyed by the inherited key field, not by an argument, and Response must be a
	 * String for the cast to succeed. update replaces the stored row when myExpired is set; put
	 * adds one otherwise.
	 */
	private void saveToDb(long expired, httptaskresult data){
	    CacheDatabaseObj obj = new CacheDatabaseObj();
        obj.data = (String)data.Response;
        obj.key = key;
        obj.expired = expired;
        obj.ret_code = data.responseCode;
        obj.msg = data.Message;
        obj.length = data.contentLength;
        obj.type = data.contentType;
        obj.encode = data.contentEncode;
        
        if(myExpired){
            // 缓存已过期
            DataDbCacheProvider.update(obj);
        }else{
            DataDbCacheProvider.put(obj);
        }
	}
	
    /**
     * 任务数据处理Handler
     */
    private Handler _hd = new Handler() {
        // Handled on the Looper of the thread that created the service, since the Handler was
        // built with no arguments; retry messages call getData and task events go to
        // OnHttpTaskEvent.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == TASK_RETY_MSG) {// 重新获取数据
                try {
                    // 重新获取数据
                    getData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {// 设置数据
                OnHttpTaskEvent(message);
            }
        }
    };

    /**
     * 
     *〈获取 HttpTaskHandler 实例对象〉
     */
    public Handler GetHttpTaskHandler() {
        return _hd;
    }

    /**
     * Unknown arg1 values are ignored; EVENT_ERROR reaches Error, so the retry rules apply to task
     * failures.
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
            case BseHttpTask.EVENT_ERROR:
                Error(result);
                break;
            case BseHttpTask.EVENT_COMPLETE:
                Complete(result);
                break;
        }
    }
}
