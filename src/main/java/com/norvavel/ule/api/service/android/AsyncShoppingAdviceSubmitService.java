/*
 * Runs the advice-submit request asynchronously on Android and wraps it in a memory-then-database
 * cache. execute starts a runablehttptask4ule that reports back through the _hd Handler, which
 * routes each task event to Start, Progress, Error or Complete. Error can schedule a delayed retry
 * that re-enters getData through the same Handler. getCache serves memory hits first and falls
 * back to the database, and saveToCache writes both levels.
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
import com.norvavel.ule.api.service.ShoppingAdviceSubmitService;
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

public class AsyncShoppingAdviceSubmitService extends ShoppingAdviceSubmitService {

    private static final String TAG = "AsyncShoppingAdviceSubmitService";

    public AsyncShoppingAdviceSubmitService(String Server, AppInfo app, UserInfo user,
            DeviceInfo device, String clm_id, String market_id, String base_info, String user_id,
            String user_name, String user_email, String mobile_number, String project_id,
            String module_id, String question_info) {
        super(Server, app, user, device, clm_id, market_id, base_info, user_id, user_name,
                user_email, mobile_number, project_id, module_id, question_info);
    }

    /**
     * A failure to start the task is only printed; no listener is told and no retry is scheduled.
     */
    protected void execute(Configitem config) {
        try {
            runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(),
                    GetHttpTaskHandler(), config);
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each error spends one attempt while _retryAble holds: with _count at 2, two errors schedule
     * retries and the third reaches Failure. A one-shot Timer waits _delay and posts
     * TASK_RETY_MSG, so getData runs on the Handler's thread, not the Timer's.
     */
    public void Error(httptaskresult result) {
        if (_retryAble && _count > 0) {
            _count--;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Message msg = _hd
                                .obtainMessage(TASK_RETY_MSG);
                        _hd.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cancelling in finally lets the Timer thread end after its single run,
                        // even if posting throws.
                        timer.cancel();
                    }
                }
            }, _delay);
        } else {
            if (serviceLinstener != null)
                serviceLinstener.Failure(result);
        }
    }

    /**
     * Returns true once a cached result has been passed to Complete, and false when nothing usable
     * is cached. The memory entry maps an expiry string to the result, and only its first key is
     * read.
     */
    @Override
    protected boolean getCache(String key) {
        try {
            HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
                    .get(key);

            if (temp != null) {
                Set<String> keys = temp.keySet();
                // An empty map makes next() throw NoSuchElementException, which the catch turns
                // into a database lookup.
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
            // Any failure here falls back to the database.
            e.printStackTrace();
        }
        // 数据库缓存
        return getFromDb(key);
    }

    /**
     * An expired row is deleted and reported as a miss, so the caller fetches fresh data.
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
            // The row is then copied to memory through super.saveToCache, skipping this class's
            // override so the database row is not rewritten.
            Complete(tempResult);

            // 保存到内存中
            super.saveToCache(obj.expired, tempResult);

            return true;
        }
        return false;
    }

    protected void saveToCache(long expired, httptaskresult data) {
        super.saveToCache(expired, data);

        // 保存到数据库中
        saveToDb(expired, data);
    }

    /**
     * Stores under the inherited key field, so key must already be set; Response is cast to
     * String, so any other body type throws here. myExpired picks an update of the existing row
     * over a put of a new one.
     */
    private void saveToDb(long expired, httptaskresult data) {
        CacheDatabaseObj obj = new CacheDatabaseObj();
        obj.data = (String) data.Response;
        obj.key = key;
        obj.expired = expired;
        obj.ret_code = data.responseCode;
        obj.msg = data.Message;
        obj.length = data.contentLength;
        obj.type = data.contentType;
        obj.encode = data.contentEncode;

        if (myExpired) {
            // 缓存已过期
            DataDbCacheProvider.update(obj);
        } else {
            DataDbCacheProvider.put(obj);
        }
    }

    /**
     * 任务数据处理Handler
     */
    private Handler _hd = new Handler() {
        // new Handler() binds to the Looper of the thread that builds the service, so retries and
        // task events run there; other what values are ignored.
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
     * arg1 selects the event and obj carries the result; unknown kinds are dropped, and
     * EVENT_ERROR goes through Error so retries apply.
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
