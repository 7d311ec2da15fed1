/*
 * Runs the big-order request asynchronously on Android, caching responses in memory and in a
 * database. Cache settings come from the uleapi.properties resource and from
 * UleApiForAndroidConfig, whose parameter list turns selected public field values into the cache
 * key. execute starts a runablehttptask4ule that reports through the _hd Handler, and Error may
 * schedule a delayed retry through the same Handler. getCache checks memory before the database,
 * while saveToCache fills both. An error left after retries is not reported while myExpired is
 * set.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBigOrderService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 *〈Andoid平台下异步调用服务类〉
 * 
 *
 */
public class AsyncShoppingBigOrderService extends ShoppingBigOrderService {

    private static final String TAG = "AsyncShoppingBigOrderService";

    public AsyncShoppingBigOrderService(String Server, AppInfo app, UserInfo user,
            DeviceInfo device, String clm_id, String market_id, String base_info, String user_id,
            String order_id, String esc_order_id) {
        super(Server, app, user, device, clm_id, market_id, base_info, user_id, order_id,
                esc_order_id);
    }

    /**
     * Looks up this class's full name in the properties resource and falls back to the default
     * string when the entry is absent or the load failed with IOException.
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
            // The stream is closed in finally so it is released whether or not load succeeds.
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
     * With a CacheConfig for this class, the key becomes config.URL, then &, then name#value$ for
     * each listed param, in list order, that names a public field (getFields includes inherited
     * public ones). For params a then b holding 1 and 2, the key is URL&a#1$b#2$. A null value
     * appends null, and a param with no matching public field adds nothing. Without a CacheConfig
     * the parent builds the key.
     */
    @Override
    protected void getCacheConfig() {
        CacheConfig cacheConfig = UleApiForAndroidConfig.cacheConfigs
                .get(this.getClass().getName());
        if (cacheConfig != null) {
            Field[] fields = this.getClass().getFields();
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < cacheConfig.params.size(); i++) {
                String param = cacheConfig.params.get(i);
                for (int j = 0; j < fields.length; j++) {
                    if (param.equals(fields[j].getName())) {
                        try {
                            buffer.append(fields[j].getName()).append("#").append(fields[j].get(this))
                                    .append("$");
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        // Stops at the first field with that name, even after an access error, so
                        // each param adds at most one segment.
                        break;
                    }
                }
            }
            // 获取Key
            key = new StringBuilder(String.valueOf(config.URL)).append("&").append(
                    buffer.toString()).toString();
        } else {
            super.getCacheConfig();
        }

    }

    /**
     * Start failures are printed only, so neither Error nor the listener hears of them.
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
     * Each error uses one of _count attempts while _retryAble holds; for _count 1, the first error
     * retries after _delay and the second goes to the listener. The Timer only posts
     * TASK_RETY_MSG, so getData runs on the Handler's thread.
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
                        timer.cancel();
                    }
                }
            }, _delay);
        } else {
            // Once retries are used up, Failure is skipped while myExpired is set, so the listener
            // is not told of that failure.
            if (serviceLinstener != null && !myExpired)
                serviceLinstener.Failure(result);
        }
    }

    /**
     * True means a cached result went to Complete; false means the caller must fetch. Only the
     * first expiry key of the memory entry is read, and an empty map throws inside the try, which
     * falls back to the database.
     */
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
     * Expired rows are removed and count as a miss. A live row is delivered, then copied into
     * memory with super.saveToCache so this class does not rewrite the same row.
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

    protected void saveToCache(long expired, httptaskresult data) {
        super.saveToCache(expired, data);

        // 保存到数据库中
        saveToDb(expired, data);
    }

    /**
     * name records the owning class, and key is the field that getCacheConfig fills. The Response
     * cast requires a String body. When myExpired is set the stored row is updated instead of put.
     */
    private void saveToDb(long expired, httptaskresult data) {
        CacheDatabaseObj obj = new CacheDatabaseObj();
        obj.name = this.getClass().getName();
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
        // The no-argument Handler uses the Looper of the thread that constructed the service, so
        // retries and task events are handled there.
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
     * Routes by arg1; an unrecognised value is ignored, and errors pass through Error so the retry
     * count applies.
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
