/*
 * Android layer over the base service's request that adds a memory-then-database cache and an
 * asynchronous HTTP task. Task events and retry signals all arrive as messages on the handler _hd,
 * which routes them to Complete, Error, Progress or Start, so these callbacks run on the thread
 * that owns it. A cache lookup delivers a live stored result through Complete, and saves go to
 * both cache levels.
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
import com.norvavel.ule.api.service.ShoppingDelFavoriteService;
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

public class AsyncShoppingDelFavoriteService extends
		ShoppingDelFavoriteService {

	@SuppressWarnings("unused")
	private static final String TAG = "AsyncShoppingDelFavoriteService";

	public AsyncShoppingDelFavoriteService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String usr_id, String list_id, String item_id,
			String session_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, usr_id,
				list_id, item_id, session_id);
	}

	/**
	 * The setting is looked up under this class's fully qualified name; without such an entry, or
	 * after a printed IOException, the default "0#-1#0" is kept.
	 */
	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream(
				"/assets/uleapi.properties");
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
	 * If the task cannot be built or started, the exception is only printed, so no listener
	 * callback follows.
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each error spends one retry: with _count at 2, two errors schedule retries and the third
	 * reports Failure, unless myExpired is set.
	 */
	@Override
	public void Error(httptaskresult result) {
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling after the single run ends this timer's thread.
					timer.cancel();
					try {
						// Posting through _hd moves getData off the timer thread and onto the
						// handler's thread.
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (serviceLinstener != null && !myExpired)
				this.serviceLinstener.Failure(result);
		}

	}

	/**
	 * The memory entry maps one expiry string to the stored result, so only its first key is read.
	 * An expired entry is dropped, and a miss, a null result or an exception falls through to the
	 * database.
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
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);// 如果缓存过期 从数据缓存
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

	/**
	 * An expired row is deleted and reported as a miss.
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
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;// 如果缓存过期
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The base version refills memory only; the override here would write the same row
			// back to the database.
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

	/**
	 * Uses the key field, not a parameter, and Response must be a String or the cast throws.
	 * myExpired chooses updating the existing row over putting a new one.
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
			DataDbCacheProvider.update(obj);// 实现缓存覆盖
		}else{
			DataDbCacheProvider.put(obj);// 实现缓存覆盖
		}
	}

	/**
	 * Created without a Looper, so it binds to the Looper of the thread constructing this service.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// 2046: retry request, 100: http task event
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
	 * arg1 selects the event and obj carries the result; unknown arg1 values are ignored.
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
			break;
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		default:
			break;
		}
	}
}
