/*
 * Runs the shopping selected-item search asynchronously on Android, putting a memory cache backed
 * by the local database over the superclass's request flow. execute starts runablehttptask4ule
 * with the Handler _hd, and OnHttpTaskEvent routes the task's events to Start, Progress, Error or
 * Complete. Error may schedule a delayed retry that posts back to the same Handler and calls
 * getData again. getCache serves from memory and then from the database, deleting expired entries
 * on the way, and saveToCache stores new results in both.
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
import com.norvavel.ule.api.service.ShoppingSearchSlcItemService;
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

/**
 * 【缓存方法】：获取缓存是从内存中获取，若获取到则返回；若没有获取到则从数据库中获取，若获取到则保存于内存中，并返回；
 * 【缓存失效】：检测数据失效后若存在于数据库则会将其删除；
 */
public class AsyncShoppingSearchSlcItemService extends
        ShoppingSearchSlcItemService {
    private static final String TAG = "AsyncShoppingSearchSlcItemService";

    /**
     * Only forwards the arguments to the superclass; no cache setting is chosen here.
     */
    public AsyncShoppingSearchSlcItemService(String Server, AppInfo app,
            UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String price_start, String price_end, int start,
            int end) {
        super(Server, app, user, device, clm_id, market_id, base_info,
                price_start, price_end, start, end);
    }

    protected void execute(Configitem config) {
        try {
            // The task reports start, progress, error and completion to _hd. A httptaskException
            // is printed, and no listener callback follows.
            new runablehttptask4ule(this.getExcecutor(), this
                    .GetHttpTaskHandler(), config).start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    public void Error(httptaskresult result) {
        // Retries only while retrying is enabled and attempts remain; _count drops by one per
        // retry.
        if (_retryAble && _count > 0) {
            _count--;
            // The Timer fires once after _delay and posts TASK_RETY_MSG, so the new request starts
            // on the Handler's thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                public void run() {
                    try {
                        Message msg = AsyncShoppingSearchSlcItemService.this._hd
                                .obtainMessage(TASK_RETY_MSG);
                        AsyncShoppingSearchSlcItemService.this._hd
                                .sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cancelled after its single run so that the timer thread ends.
                        timer.cancel();
                    }

                }

            }, _delay);
        } else {
            // With retries used up or disabled, a set listener receives Failure for the last
            // error.
            if (serviceLinstener != null) {
                serviceLinstener.Failure(result);
            }

        }
    }
    /*
     * @see com.norvavel.ule.api.service.ShoppingSearchSlcItemService#getCache(java.lang.String)
     * 从内存中拿取，若不存在或过期则从数据库中取，从数据库中取的数据若没有过期则保存于内存中
     */
	@Override
    protected boolean getCache(String key) {
        try{
            // The memory entry holds one expiry-string key mapped to the result; the first key
            // read is taken as that expiry.
            HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
            if(temp!=null){
                Set<String> keys = temp.keySet();
                String expired = keys.iterator().next();
                httptaskresult tempResult = temp.get(expired);
                if(tempResult!=null&&!"".equals(tempResult)){
                    // A stale memory entry is removed before the database is consulted.
                    if(isExpired(expired)){
                        DataMemoryCacheProvider.remove(key);
                        return getFromDb(key);
                    }
                    else{
                    	UleLog.info(TAG, "GET data from memory cache");
                        // A fresh hit is delivered through Complete, and true lets the caller skip
                        // the request.
                        Complete(tempResult);
                        return true;
                    }
                }
            }
        }catch(Exception e){
            // A failure while reading memory is printed, and the database lookup still runs.
            e.printStackTrace();
        }
        return getFromDb(key);
    }

    /**
     * 从数据库获取数据，若存在则判断是否过期，若过期则删除，若不存在则继续访问网络
     * @param key
     * @return
     */
    private boolean getFromDb(String key){
        CacheDatabaseObj obj = DataDbCacheProvider.get(key);
        if(obj!=null){
            // Rebuilds the result from the row's saved text, code, message and content headers,
            // using the current config.
            httptaskresult tempResult = new httptaskresult(config, obj.data);
            tempResult.contentEncode = obj.encode;
            tempResult.contentLength = obj.length;
            tempResult.contentType = obj.type;
            tempResult.responseCode = obj.ret_code;
            tempResult.Message = obj.msg;
            // An expired row is deleted and false is returned, so the data is fetched from the
            // network.
            if(isExpired(String.valueOf(obj.expired))){
                DataDbCacheProvider.remove(key);
                return false;
            }else{
            	UleLog.info(TAG, "GET data from database cache");
                Complete(tempResult);
                // Uses the superclass version so that only memory is refilled, avoiding a second
                // database write of the row just read.
                super.saveToCache(obj.expired, tempResult);
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void saveToCache(long expired, httptaskresult data) {
        // Stores in memory and then in the database.
        super.saveToCache(expired, data);
        saveToDb(expired,data);
    }
    /**
     * 将数据放进数据库中，若myExpired为真则更新，否则放入
     * @param expired
     * @param data
     */
    private void saveToDb(long expired, httptaskresult data){
        CacheDatabaseObj obj = new CacheDatabaseObj();
        // The response must be a String for this cast to succeed.
        obj.data = (String) data.Response;
        // The row takes the service's key field, which must already hold this request's key.
        obj.key = key;
        obj.expired = expired;
        obj.ret_code = data.responseCode;
        obj.msg = data.Message;
        obj.length = data.contentLength;
        obj.type = data.contentType;
        obj.encode = data.contentEncode;
        // myExpired selects an update of the existing row; otherwise the row is inserted.
        if(myExpired)
            DataDbCacheProvider.update(obj);
        else
            DataDbCacheProvider.put(obj);
        
    }

    // 重试发送请求到服务器，并分发网络任务事件
    private Handler _hd = new Handler() {

        // Bound to the Looper of the thread that creates the service, so retries and task events
        // run there.
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // The retry message re-issues the request, task events are dispatched, and other
            // messages are ignored.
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

    /**
     * Lets the task started in execute post its events to this service.
     */
    public Handler GetHttpTaskHandler() {
        return _hd;
    }

    private void OnHttpTaskEvent(Message message) {
        httptaskresult result = (httptaskresult) message.obj;
        // The event kind is in arg1 and the result in obj; kinds not listed do nothing.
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
