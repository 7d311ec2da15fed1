/*
 * Runs the download-log request for AppStoreDownLogService on Android, using a pooled task,
 * timer-driven retries and a database cache behind the base memory cache. getData calls
 * getCache(key): a live memory entry completes at once, while an expired or missing one falls back
 * to getFromDb, which on a hit completes and refills memory. After a successful network response,
 * baseservice.save calls saveToCache, which writes to memory and then to the database. Task events
 * and retry messages both pass through _hd, so callbacks and retried getData calls run on that
 * Handler's thread.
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
import com.norvavel.ule.api.service.AppStoreDownLogService;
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
 * 用于android下商店日志服务<br>
 * 执行异步任务<br>
 * 服务基于{@link service.AppStoreDownLogService}<br>
 */
public class AsyncAppStoreDownLogService extends AppStoreDownLogService {

	/**
	 * 初始化AppStoreDownLogService对象<br>
	 * 发送一个http请求，根据传入参数封装config
	 * 
	 * @param Server
	 * 			请求的服务器
	 * @param app
	 * 			用户app信息
	 * @param user
	 * 			用户账户信息
	 * @param device
	 * 			设备信息
	 * @param clm_id
	 * 			频道id
	 * @param market_id
	 * 			市场id
	 * @param base_info
	 * 			基础信息
	 * @param user_id
	 * 			用户id
	 * @param product_id
	 * 			商品id
	 * @param product_type
	 * 			商品类型
	 * @param app_key
	 * 			应用密钥
	 */

	public AsyncAppStoreDownLogService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, String product_id, String product_type, String app_key) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, product_id, product_type, app_key);
	}

	/**
	 * 从配置文件获取参数
	 */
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
		// The property key is the fully qualified class name, and the value is the
		// "type#unit#count" policy that baseservice.save parses. The default "0#-1#0" is NO_CAHCE,
		// so nothing is stored.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}

	/**
	 * 远程请求参数信息
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			// Runs on the shared pool from getExcecutor and reports back through _hd.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发生异常的处理方法
	 */
	@Override
	public void Error(httptaskresult result) {
		// Each failure uses up one retry. With setRetryAble(true, 3, 1000), three failures are
		// each retried 1000 ms later, and the fourth failure goes to the listener.
		if (_retryAble && _count > 0) {
			_count--;
			// Each retry gets its own Timer, which cancels itself after firing once so its thread
			// ends.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						// Sending through _hd moves the retry from the Timer's thread to the
						// Handler's thread, where getData runs.
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					t.cancel();
				}
			}, _delay);

		} else {
			if (_postDownLogServiceLinstener != null) {
				// When myExpired is set, a network failure is not reported to the listener.
				if(!myExpired){
					_postDownLogServiceLinstener.failure(result);	
				}
			}
		}
	}

	/**
	 * 获取缓存
	 */
	@Override
	protected boolean getCache(final String key) {
		try {
			// A memory entry is a map whose single key is the expiry time in milliseconds as a
			// string, mapped to the result. Only the first key is read.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					} else {
						UleLog.info("AsyncAppStoreDownLogService", "GET data from memory cache");
						// Complete runs right away, before getData returns. getData has already
						// set needSave to false, so the base Complete does not save this hit
						// again.
						Complete(tempResult);
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Any error while reading memory, such as an expiry string that is not a number, falls
			// through to the database lookup below.
			e.printStackTrace();
		}
		return getFromDb(key);

	}

	/**
	 * 从db获取缓存
	 * 
	 * @param key
	 */
	private boolean getFromDb(final String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			// Rebuilds a result from the stored row, using the config that getData has just built.
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// An expired row is deleted and false is returned, so getData goes to the network.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info("AsyncAppStoreDownLogService", "GET data from database cache");
				Complete(tempResult);
				// Calls the base memory-only save, so the cache hit refills memory without writing
				// the same row back to the database.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}

		return false;
	}

	/**
	 * 保存数据到缓存
	 * 
	 * @param expired
	 *        过期时间
	 * @param data
	 *        准备保存的数据
	 */
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	/**
	 * 保存数据到数据库
	 * 
	 * @param expired
	 *        过期时间
	 * @param data
	 *        准备保存的数据
	 */
	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response must be a String; the base Complete has already parsed it as one.
		obj.data = (String) data.Response;
		// Uses the key field set by getCacheConfig, the same key that getCache looked up.
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// With myExpired the existing row is updated, otherwise a new row is put. Unlike the
		// directory service, no name is set on the row.
		if (myExpired) {
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * 发送消息Handler<br>
	 * 用于和服务端请求
	 */
	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Only two what codes are acted on: the retry message (2046) starts getData again, and
			// task events are dispatched. Anything else is ignored.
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
	 * 返回发送消息Handler<br>
	 * 用于和服务端请求
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * 按任务事件类型分发到开始、进度、错误、完成回调
	 * 
	 * @param message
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
			default:
				break;
		}
	}
}
