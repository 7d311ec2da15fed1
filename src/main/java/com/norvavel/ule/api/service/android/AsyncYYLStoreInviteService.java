/*
 * Background request service that reports each request's progress through an Android Handler,
 * keeps results in a memory cache backed by a database, and retries after a delay on error.
 * getCache returns true once Complete has been called from either cache level. Otherwise the
 * request must still be made. A valid database row is also copied into memory. execute passes _hd
 * to the task so its MSG_HTTPTASK_EVENT messages reach OnHttpTaskEvent. Error consumes one unit of
 * _count per retry and posts TASK_RETY_MSG, whose handling calls getData.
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
import com.norvavel.ule.api.service.YYLStoreInviteService;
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

public class AsyncYYLStoreInviteService extends YYLStoreInviteService {

	private static final String TAG = "AsyncYYLStoreInviteService";
	
	public AsyncYYLStoreInviteService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String from_mobile, String to_mobile,String user_id) {
		super(Server, app, user, device, clm_id, market_id, base_info,
				from_mobile, to_mobile, user_id);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The cache setting is looked up in a classpath properties resource by this class's fully
		// qualified name.
		InputStream is = getClass()
				.getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					// The stream is closed in finally whether or not load succeeded.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Without an entry for this class the fixed default is used.
		cache = p.getProperty(getClass().getName(), "0#-1#0");
	}
	
	@Override
	protected void execute(Configitem config) {
		try {
			// The task sends its lifecycle events to _hd. A failure to create or start it is only
			// printed.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(),
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Retrying is allowed while _count is positive, and it is reduced first; a count of 0
		// sends the error straight to the listener check below.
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
						// The cancel sits in finally, so the Timer's thread ends even if posting
						// the retry threw.
						t.cancel();
					}
				}
			}, _delay);
		} else {
			// The listener gets Failure only when no retry is left and myExpired is false.
			if (serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
					.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first key is read; it is the expiry string for the cached result.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);

				if (tempResult != null) {
					// 判断cache是否过期
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						// A stale memory entry is removed and the database is checked instead.
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// No entry, a null result or an exception all lead to the database lookup.
		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {

			// The stored fields are restored onto a new result object so Complete sees a complete
			// response.
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;
			// 判断cache是否过期
			if (isExpired(String.valueOf(obj.expired))) {
				// An expired row is removed and false is returned as a miss.
				DataDbCacheProvider.remove(key);
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// The call goes to super to refill memory only; this class's override would write
				// the same row back to the database.
				super.saveToCache(obj.expired, tempResult);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		// Each result is stored in memory, then persisted.
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response must be a String or this cast throws.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// myExpired chooses an update of the existing row over a new insert.
		if (myExpired) {
			// 更新到数据库
			DataDbCacheProvider.update(obj);
		} else {
			// 添加到数据库
			DataDbCacheProvider.put(obj);
		}

	}


	/**
	 * This Handler uses the Looper of whichever thread constructs the service.
	 */
	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// On retry, getData runs again, with any exception printed rather than thrown.
			if (message.what == TASK_RETY_MSG) {// 重试请求
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT)// 自定义
			{

				OnHttpTaskEvent(message);
			}
		}

	};

	public Handler GetHttpTaskHandler() {
		return this._hd;
	}

	/**
	 * HttpTask 的处理
	 * 
	 * @param message
	 *            对象 ，arg1 为事件类型
	 */
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		// Event types not listed are ignored.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:// 开始
			Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:// 进度
			Progress(result);
			break;
		case BseHttpTask.EVENT_ERROR:// 错误
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:// 完成
			Complete(result);
			break;
		default:
			break;
		}

	}
}
