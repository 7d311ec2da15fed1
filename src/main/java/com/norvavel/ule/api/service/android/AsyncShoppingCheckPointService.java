/*
 * Runs the points query on a worker task and brings its events back through one Handler. It also
 * keeps a memory cache and a database cache, and retries after a delay. A CacheConfig is looked up
 * by this class's name; when present, it supplies the cache setting and the list of public fields
 * whose values go into the cache key. execute starts the task with _hd as its target, and _hd
 * sends each event to Start, Progress, Error or Complete. getCache tries memory first, then the
 * database, and each saveToCache call writes both levels.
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
import com.norvavel.ule.api.service.ShoppingCheckPointService;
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
 * 异步线程积分查询
 */
public class AsyncShoppingCheckPointService extends ShoppingCheckPointService {

	private final static String TAG = "AsyncShoppingCheckPointService";

	/**
	 * Null when UleApiForAndroidConfig has no entry for this class; getCacheConfig then falls back
	 * to the base key.
	 */
	CacheConfig cacheConfig;

	/**
	 * 构造方法
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param user_id
	 * @param query_type
	 * @param date_limit
	 * @param begin_record
	 * @param page_size
	 */
	public AsyncShoppingCheckPointService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String user_id, String query_type, String date_limit, String begin_record, String page_size) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, query_type, date_limit, begin_record, page_size);
		// The entry is looked up by the full class name. Without one, cache takes the default
		// "0#-1#0".
		cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		if (cacheConfig == null){ 
			cache = "0#-1#0"; 
		} else{ 
			cache = cacheConfig.cfg; 
		}
	}

	/**
	 * 从uleapi.properties中按类名读取缓存配置，未配置时使用"0#-1#0"
	 */
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The classpath file is keyed by the full class name. If it has no entry for this class,
		// the default "0#-1#0" is used.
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
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	/**
	 * 有缓存配置时，用URL和配置中列出的公共字段的值生成缓存key
	 */
	@Override
	protected void getCacheConfig() {
		if (cacheConfig != null) {
			// getFields returns only public fields, inherited ones included, so a listed parameter
			// that names no public field adds nothing to the key.
			Field[] fields = this.getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			String parameter;
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							// Each match appends "name#value$", and a null value appears as
							// "null". For example, params [user_id, page_size] with values u1 and
							// 10 give "user_id#u1$page_size#10$".
							buffer.append(fields[j].getName()).append("#").append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
			// The key is the URL, then "&", then the field part, in the order of
			// cacheConfig.params. An empty field list leaves the key as the URL followed by "&".
			key = new StringBuilder().append(config.URL).append("&").append(buffer.toString()).toString();
		} else {
			super.getCacheConfig();
		}
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// The task is given _hd, so its events come back as MSG_HTTPTASK_EVENT messages. If
			// building the task throws, the exception is only printed.
			runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each retry uses up one unit of _count. With _count at 2, two errors are retried and the
		// third goes to Failure.
		if (_retryAble && _count > 0) {
			_count -= 1;
			// A one-shot Timer posts TASK_RETY_MSG after _delay milliseconds, which makes the
			// handler call getData again.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// 2046: 重新请求数据
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The cancel sits in finally, so the timer thread stops even if sending
						// the message throws.
						timer.cancel();
					}
				}
			}, _delay);
		} else {
			if (this.serviceLinstener != null) {
				// Failure is held back while myExpired is set.
				if (!this.myExpired) {
					this.serviceLinstener.Failure(result);
				}
			}
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);

			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first expiry key of the memory entry is read, so one pair per entry is
				// expected.
				String expired = keys.iterator().next();

				httptaskresult tempResult = temp.get(expired);

				if (tempResult != null) {
					// A stale memory entry is removed and the lookup falls through to the
					// database.
					if (isExpired(expired)) {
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

	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;

			// An expired row is deleted and false is returned, so nothing is served from it.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The base saveToCache refills memory only, so the row just read is not rewritten to
			// the database.
			super.saveToCache(obj.expired, tempResult);

			return true;
		}

		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The row also records this class's name beside the key.
		obj.name = this.getClass().getName();
		// Response must be a String, or this cast throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set the stored row is updated; otherwise a new row is put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Built without a Looper argument, this handler runs its callbacks on the thread that
	 * constructs the service.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			// 2046: 重新请求数据；100: HTTP任务事件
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

	private void OnHttpTaskEvent(Message message) {
		// message.obj must hold an httptaskresult. Any arg1 outside the four event codes is
		// ignored.
		httptaskresult result = (httptaskresult) (message.obj);
		// 2: 开始，3: 进度，4: 出错，5: 完成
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
