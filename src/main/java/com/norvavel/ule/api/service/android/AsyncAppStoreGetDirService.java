/*
 * Runs the directory request for AppStoreGetDirService on Android. It uses the same pooled task,
 * timer retries and memory-plus-database cache as the download-log service. The difference is that
 * its cache policy and cache key can come from a CacheConfig found in
 * UleApiForAndroidConfig.cacheConfigs under the class name. That entry supplies the
 * "type#unit#count" policy string and a list of public field names whose values go into the key.
 * Without an entry, the service caches nothing and uses the base key.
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
import com.norvavel.ule.api.service.AppStoreGetDirService;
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
 *  用于android下商店目录服务<br>
 *  执行异步任务<br>
 *  服务基于{@link service.AppStoreGetDirService}<br>
 */
public class AsyncAppStoreGetDirService extends AppStoreGetDirService {

	private static final String TAG = "AsyncAppStoreGetDirService";

	CacheConfig cacheConfig;

	/**
	 * 构造
	 * @param Server
	 * 			请求的服务
	 * @param app
	 * 			请求的app信息{@link AppInfo}
	 * @param user
	 * 			请求的用户信息{@link UserInfo}
	 * @param device
	 * 			请求的设备信息{@link DeviceInfo}
	 * @param clm_id
	 * 			频道id
	 * @param market_id
	 * 			市场id
	 * @param base_info
	 * 			基础信息
	 * @param user_id
	 * 			用户id
	 * @param dir_id
	 * 			目录id
	 * @param app_key
	 * 			应用密钥
	 */
	public AsyncAppStoreGetDirService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, String dir_id, String app_key) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, dir_id, app_key);

		// The lookup uses the runtime class name, so a subclass needs its own entry.
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if (cacheConfig == null) {
			// Without an entry, the policy is NO_CAHCE, so base save never stores results.
			cache = "0#-1#0";

		} else {
			// cfg must hold the "type#unit#count" form that baseservice.save splits on "#".
			cache = cacheConfig.cfg;
		}

	}

	/**
	 * 通过配置文件设置服务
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
		// Same resource, key and default as the download-log service. The value read here replaces
		// whatever the constructor chose.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
		UleLog.debug(getClass().getSimpleName(), "cache: " + cache);
	}

	/**
	 * 获取缓存参数信息
	 */
	@Override
	protected void getCacheConfig() {

		// Builds the key from config.URL plus "name#value$" for each configured parameter that
		// matches a public field, in list order. For example, params [dir_id, user_id] with values
		// 12 and u1 give URL + "&dir_id#12$user_id#u1$". A name with no matching public field
		// (getFields sees only public ones) adds nothing.
		if (cacheConfig != null) {
			Field[] fields = this.getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							buffer.append(fields[j].getName()).append("#").append(fields[j].get(this))
									.append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first field with that name, so each parameter adds at most
						// one segment.
						break;
					}
				}
			}
			// Post and query parameters are left out here, unlike the base key, so two requests
			// that differ only in those parameters share a cache entry.
			key = config.URL + "&" + buffer.toString();
		} else {
			// Without a config entry, the base key of URL, PostParams and QueryParams is used.
			super.getCacheConfig();
		}

	}

	/**
	 * 远程请求参数信息
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理服务器请求错误信息
	 */
	public void Error(httptaskresult result) {
		// Same retry countdown as the download-log service: each failure uses up one retry, and
		// the listener is told only once the count reaches zero.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cancelling in finally ends the Timer's thread even when sending the
						// message throws.
						t.cancel();
					}
				}
			}, _delay);

		} else {
			if (_getDirServiceLinstener != null) {
				if (!myExpired) {
					// With myExpired set, the failure is not reported to the listener.
					_getDirServiceLinstener.failure(result);
				}

			}

		}
	}

	@Override
	protected boolean getCache(final String key) {
		try {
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
						UleLog.info("AsyncAppStoreGetDirService", "GET data from memory cache");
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

	/**
	 * 从数据库获取缓存
	 */
	private boolean getFromDb(final String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// An expired row is deleted, and false sends getData to the network.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info("AsyncAppStoreGetDirService", "GET data from database cache");
				Complete(tempResult);
				// Refills only the memory cache, so the row just read is not written to the
				// database again.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}

		return false;
	}

	/**
	 * 保存缓存
	 */
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		// Writes to memory first, then to the database, under the same key and expiry.
		saveToDb(expired, data);
	}

	/**
	 * 保存至数据库缓存
	 */
	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Tags the row with the class name, which the download-log service does not do.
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
			DataDbCacheProvider.update(obj);

		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// The retry message re-runs getData on this thread, and task events are dispatched.
			// Other what codes are ignored.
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
	 * 发送消息Handler<br>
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
